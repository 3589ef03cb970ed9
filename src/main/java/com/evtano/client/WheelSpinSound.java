package com.evtano.client;

import com.evtano.ModSounds;

import java.util.function.DoubleSupplier;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

/**
 * Das Drehgeräusch am Glücksrad: Da kommt Spannung auf !
 */
public final class WheelSpinSound extends AbstractTickableSoundInstance {
    /**
     * Grundlautstaerke des Drehgeraeuschs, Wertebereich [0.0 - 1.0].
     */
    public static final float SPIN_VOLUME = 0.35F;

    /**
     * Tonhoehe bei stehendem und bei voll drehendem Rad.
     */
    private static final float PITCH_MIN = 0.72F;
    private static final float PITCH_MAX = 1.12F;

    private final DoubleSupplier speed;

    public WheelSpinSound(DoubleSupplier speed) {
        // PLAYERS category, so the player volume slider governs it.
        super(ModSounds.LUCKYWHEEL_SPIN.get(), SoundSource.PLAYERS, SoundInstance.m_235150_());

        this.speed = speed;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119573_ = SPIN_VOLUME;
        this.f_119574_ = PITCH_MAX;
        this.f_119582_ = true;
    }

    @Override
    public void m_7788_() {
        // Speed is clamped to 0 to 1, so a faster or negative value cannot push pitch or volume
        // out of range.
        float fraction = (float) Math.max(0D, Math.min(1D, speed.getAsDouble()));

        /*
         * Tonhoehe und Lautstaerke folgen der Drehgeschwindigkeit; im Stillstand liegt die
         * Lautstaerke bei 55 % der Spitze.
         */
        this.f_119574_ = PITCH_MIN + (PITCH_MAX - PITCH_MIN) * fraction;
        // Example: at half speed the pitch is 0.92 and the volume 0.35 × 0.775 ≈ 0.271; standing
        // still gives 0.1925.
        this.f_119573_ = SPIN_VOLUME * (0.55F + 0.45F * fraction);
    }
}
