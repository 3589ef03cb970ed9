package com.evtano.client.gui;

/**
 * Colours of the poker room: green felt for the table and a claret family for
 * borders, buttons and frames.
 */
public final class PokerPalette {

    /** Table felt - steps of the same green for layered surfaces. */
    public static final int FELT_DEEP   = 0xFF07180F;
    /**
     * The FELT steps run darkest to lightest, so surfaces layered higher take a lighter step.
     */
    public static final int FELT        = 0xFF0D2A1A;
    public static final int FELT_RAISED = 0xFF143A25;
    public static final int FELT_EDGE   = 0xFF2A5C3D;

    /** Claret - the room's accent. */
    public static final int CLARET_DEEP   = 0xFF250809;
    public static final int CLARET        = 0xFF5E1216;
    public static final int CLARET_RAISED = 0xFF7C1B20;
    public static final int CLARET_EDGE   = 0xFFA33A36;

    /**
     * Text colours; WIN_GREEN is the low-stakes tile glow and CLARET_EDGE the high-stakes one,
     * both written as literals in PokerTableChoiceScreen.
     */
    public static final int CHALK      = 0xFFE6E2D4;
    public static final int CHALK_DIM  = 0xFF9AA79C;
    public static final int WIN_GREEN  = 0xFF6FBF7F;
    public static final int LOSS_RED   = 0xFFC0625C;

    /**
     * Holds constants only and is never instantiated.
     */
    private PokerPalette() {}
}
