package com.evtano.race;

import com.evtano.EvtaNo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Pure race model. A seeded race is simulated tick by tick and the whole trace
 * is recorded, so playback only interpolates it and owns no race logic.
 *
 * <p>Two forces shape a result: <b>ability</b> (speed, stamina and accel from
 * the card) and a <b>luck multiplier</b> drawn once per runner per race.
 */
public final class RaceSimulator {

	/** Distance every runner covers. */
	public static final float LANE_LENGTH = 950f;

	/** Wall-clock length of one simulation tick, in seconds. */
	public static final float TICK_SECONDS = 0.032f;

	/** Hard stop for the race loop; runners still out are then placed by distance. */
	private static final int MAX_TICKS = 4000;

	/** Stamina lost per tick, scaled by a runner's drain. */
	private static final float DRAIN_RATE = 0.14f;
	/** Fraction of the race after which the run-in starts. */
	private static final float LATE_FROM = 0.55f;
	/** Run-in bonus for closers, scaled by how far accel exceeds speed. */
	private static final float LATE_FACTOR = 3.2f;
	/** Run-in bonus scaled by the runner's remaining stamina. */
	private static final float FINISH_FACTOR = 1.6f;
	/** Peak fractional speed swing from the pace rhythm. */
	private static final float RHYTHM_AMPLITUDE = 0.33f;
	/** Seconds for one full slow/fast cycle of that rhythm. */
	private static final float RHYTHM_PERIOD = 3.4f;
	/** Speed gained per course fraction behind the leader, and its ceiling. */
	private static final float DRAFT_GAIN = 2.4f;
	private static final float DRAFT_MAX = 0.50f;
	/** Amplitude of each runner's sine wobble. */
	private static final float WOBBLE = 0.65f;
	/** A runner never stalls: a fading horse crawls rather than stopping. */
	private static final float MIN_STEP = 0.25f;
	/** Below this stamina a runner's step is scaled down. */
	public static final float FADE_BELOW = 35f;
	/** Stamina below which a runner counts as tiring. */
	public static final float TIRING_BELOW = 45f;
	/** Largest tick gap between the first two finishers that counts as a photo finish. */
	private static final int PHOTO_FINISH_TICKS = 2;

	/** Lowest luck multiplier, drawn once per runner per race. */
	public static final float LUCK_MIN = 0.64f;

	/** Range of the luck multiplier, added above {@link #LUCK_MIN}. */
	public static final float LUCK_SPAN = 0.76f;

	/** Share of each runner's deviation from the mean step that is kept
	 *  before the pack loosens, so the field stays compressed. */
	private static final float DAMP = 0.60f;

	/** Course fraction after which the kept share moves from {@link #DAMP}
	 *  toward {@link #LATE_SPREAD}. */
	private static final float PACK_FROM = 0.82f;

	/** Gap, as a fraction of the course, inside which two runners are racing
	 *  each other and get a speed bonus. */
	private static final float DUEL_GAP = 0.045f;
	/** Contested-speed bonus at a zero gap, falling to nothing at DUEL_GAP. */
	private static final float DUEL_BONUS = 0.20f;

	/** Share of the deviation from the mean step kept at the finish line. */
	private static final float LATE_SPREAD = 0.60f;

	private RaceSimulator() {}

	/**
	 * Result of a simulated race.
	 *
	 * @param seed          seed that produced this race (replayable)
	 * @param positions     {@code [tick][horse]} distance covered, 0..{@link #LANE_LENGTH}
	 * @param staminaTrace  {@code [tick][horse]} stamina left, 0..100, sampled alongside positions
	 * @param finishOrder   horse indices in finishing order (winner first)
	 * @param finishTick    tick on which each horse crossed the line
	 * @param photoFinish   first two finishers crossed within {@link #PHOTO_FINISH_TICKS} ticks
	 */
	public record RaceResult(
		long seed,
		float[][] positions,
		float[][] staminaTrace,
		int[] finishOrder,
		int[] finishTick,
		boolean photoFinish
	) {
		public int winner() { return finishOrder[0]; }

		/**
		 * positions also holds the tick-0 snapshot of the start, so there is one fewer tick than
		 * entries.
		 */
		public int totalTicks() { return positions.length - 1; }

		/** Interpolated position for smooth rendering between physics ticks. */
		public float positionAt(int lane, float seconds) {
			float exact = seconds / TICK_SECONDS;
			int t = (int) exact;
			// Past the end of the trace this holds the final positions rather than reading out of
			// bounds.
			if (t >= totalTicks()) return positions[totalTicks()][lane];
			float alpha = exact - t;
			return positions[t][lane] + (positions[t + 1][lane] - positions[t][lane]) * alpha;
		}

		/**
		 * Standings at a playback time: the runners who have <em>crossed
		 * the line</em> by then first, in the order they did, then the rest
		 * by how far they have run.
		 */
		public int[] standingsAt(float seconds) {
			// This rounds to the nearest tick and is clamped to the trace. staminaAt truncates
			// instead, so the two can sit one tick apart.
			final int t = Math.max(0, Math.min(totalTicks(), Math.round(seconds / TICK_SECONDS)));
			Integer[] index = new Integer[RaceHorse.COUNT];
			for (int i = 0; i < index.length; i++) index[i] = i;
			Arrays.sort(index, (a, b) -> {
				// Anyone past the line is ahead of anyone short of it; finished
				// runners share the same capped position, so only the recorded
				// crossing tick orders them.
				boolean aHome = finishTick[a] >= 0 && finishTick[a] <= t;
				boolean bHome = finishTick[b] >= 0 && finishTick[b] <= t;
				// Finished runners all sit at LANE_LENGTH, so position cannot separate them. The
				// recorded tick does.
				if (aHome && bHome) return Integer.compare(finishTick[a], finishTick[b]);
				if (aHome) return -1;   // within this branch bHome == false
				if (bHome) return 1;    // within this branch aHome == false
				// Descending order: the larger distance sorts first.
				return Float.compare(positionAt(b, seconds), positionAt(a, seconds));
			});
			int[] result = new int[index.length];
			for (int i = 0; i < result.length; i++) result[i] = index[i];
			return result;
		}

		/** Total running time of the recorded trace, in seconds. */
		public float duration() { return totalTicks() * TICK_SECONDS; }

		/** Stamina for one runner at the tick containing the given time. */
		public float staminaAt(int lane, float seconds) {
			// This truncates, so the value is the stamina at the start of the tick containing the
			// given time.
			int t = Math.max(0, Math.min(totalTicks(), (int) (seconds / TICK_SECONDS)));
			return staminaTrace[t][lane];
		}

		/** True once a runner's stamina is below {@link #TIRING_BELOW}. */
		public boolean isTiring(int lane, float seconds) {
			return staminaAt(lane, seconds) < TIRING_BELOW;
		}
	}

	/**
	 * Check the form book against the simulator and log the result.
	 *
	 * <p>Simulates {@code races} seeded races, measures each horse's placings
	 * and compares them with the card:
	 * <ol>
	 *   <li><b>Length.</b> Races in which not every runner finished within
	 *       {@link #MAX_TICKS} are logged as an error.</li>
	 *   <li><b>House edge.</b> If any horse's book returns 100% or more of a
	 *       stake, that is logged as an error.</li>
	 *   <li><b>Calibration drift.</b> A measured win rate more than two points
	 *       off the card is logged as a warning.</li>
	 * </ol>
	 *
	 * <p>Otherwise it logs the book and the average finishing times at info.
	 */
	public static void verifyCalibration(int races) {
		int[][] places = new int[RaceHorse.COUNT][3];
		long winTicks = 0, fieldTicks = 0;
		int incomplete = 0;
		for (int i = 0; i < races; i++) {
			// The seeds are fixed and spaced by a prime, so every run of this check replays the
			// same races and reports the same numbers.
			RaceResult race = simulate(i * 7919L + 13L);
			if (race.finishOrder().length < RaceHorse.COUNT) incomplete++;

			for (int p = 0; p < Math.min(3, race.finishOrder().length); p++) {
				places[race.finishOrder()[p]][p]++;
			}
			winTicks += race.finishTick()[race.winner()];
			// This is the tick of the last runner in finishing order. After a forced stop that is
			// the stop tick.
			fieldTicks += race.finishTick()[race.finishOrder()[race.finishOrder().length - 1]];
		}

		double[] odds = RaceHorse.odds();
		double worstReturn = 0;
		StringBuilder report = new StringBuilder();
		boolean drifted = false;
		for (int i = 0; i < RaceHorse.COUNT; i++) {
			RaceHorse horse = RaceHorse.FIELD.get(i);
			double p1 = (double) places[i][0] / races;
			double p2 = (double) places[i][1] / races;
			double p3 = (double) places[i][2] / races;
			double share = p1 + p2 * RaceHorse.PLACE_2_MULTIPLIER + p3 * RaceHorse.PLACE_3_MULTIPLIER;
			// This is the expected return per unit staked at the quoted odds. At 1.0 or more, a
			// bet on that horse pays back at least the stake on average.
			double payback = share * odds[i];
			worstReturn = Math.max(worstReturn, payback);

			if (!report.isEmpty()) report.append(", ");
			report.append(String.format(Locale.ROOT,
				"%s %.1f/%.1f/%.1f @%.1f (%.0f%%)",
				horse.key(), p1 * 100, p2 * 100, p3 * 100, odds[i], payback * 100));

			// Only the win rate is compared. Place rates can drift without a warning.
			if (Math.abs(p1 - horse.winRate()) > 0.02) drifted = true;
		}

		String timing = String.format(Locale.ROOT,
			"winner home in %.1fs, whole field in %.1fs",
			(double) winTicks / races * TICK_SECONDS,
			(double) fieldTicks / races * TICK_SECONDS);

		if (incomplete > 0) {
			EvtaNo.LOGGER.error("VegasCraft: {} of {} test races did not get every runner home. The race cannot be settled in that state.", incomplete, races);
		}
		if (worstReturn >= 1.0) {
			EvtaNo.LOGGER.error("VegasCraft: horse race is paying out {}% on the best runner - that is a guaranteed profit and has to be repriced. {}", Math.round(worstReturn * 100), report);
		} else if (drifted) {
			EvtaNo.LOGGER.warn("VegasCraft: horse race placings have drifted from the quoted book; update the rates on RaceHorse.FIELD. {}", report);
		} else {
			EvtaNo.LOGGER.info("VegasCraft: horse race book checked over {} races, house keeps {}% at worst, {}. {}", races, Math.round((1 - worstReturn) * 100), timing, report);
		}
	}

	public static RaceResult simulate(long seed) {
		return simulate(seed, Tuning.DEFAULT);
	}

	/** Pack-shape parameters; the defaults are the constants above. */
	public record Tuning(float damp, float lateSpread, float packFrom, float duelGap, float duelBonus) {
		public static final Tuning DEFAULT = new Tuning(DAMP, LATE_SPREAD, PACK_FROM, DUEL_GAP, DUEL_BONUS);
	}

	/**
	 * Runs a race with the given pack-shape parameters; the ability field,
	 * luck draw and stamina model are the same as in {@link #simulate(long)}.
	 */
	public static RaceResult simulate(long seed, Tuning tuning) {
		Random random = new Random(seed);
		float[] pos = new float[RaceHorse.COUNT];
		float[] stamina = new float[RaceHorse.COUNT];
		float[] luck = new float[RaceHorse.COUNT];
		float[] phase = new float[RaceHorse.COUNT];
		float[] rhythmPhase = new float[RaceHorse.COUNT];
		boolean[] done = new boolean[RaceHorse.COUNT];
		int[] finishTick = new int[RaceHorse.COUNT];
		for (int i = 0; i < RaceHorse.COUNT; i++) {
			stamina[i] = 100f;
			// The luck multiplier lies in [0.64, 1.40) and is fixed for the whole race, so it
			// scales every step of that runner.
			luck[i] = LUCK_MIN + random.nextFloat() * LUCK_SPAN;
			phase[i] = random.nextFloat() * (float) (Math.PI * 2);
			rhythmPhase[i] = random.nextFloat() * (float) (Math.PI * 2);
			finishTick[i] = -1;
		}

		List<float[]> trace = new ArrayList<>();
		List<float[]> staminaTrace = new ArrayList<>();
		// Tick 0 records everyone at the start. Traces therefore have one more entry than ticks
		// run.
		trace.add(pos.clone());
		staminaTrace.add(stamina.clone());
		List<Integer> order = new ArrayList<>();
		float[] step = new float[RaceHorse.COUNT];
		float[] show = new float[RaceHorse.COUNT];

		int t = 0;
		// Stops when all runners are home or at MAX_TICKS, whichever comes first.
		while (order.size() < RaceHorse.COUNT && t < MAX_TICKS) {
			t++;
			float leader = 0;
			// This includes finished runners capped at LANE_LENGTH, so drafting keeps pulling
			// toward the line after the winner is home.
			for (float p : pos) leader = Math.max(leader, p);

			float stepSum = 0;
			int stepCount = 0;
			for (int i = 0; i < RaceHorse.COUNT; i++) {
				if (done[i]) continue;
				RaceHorse h = RaceHorse.FIELD.get(i);
				float prog = pos[i] / LANE_LENGTH;
				// front and closer are negatives of each other. The early term slows closers and
				// the late term slows front-runners, not only the reverse.
				float front = (h.speed() - h.accel()) / 10f;
				float closer = (h.accel() - h.speed()) / 10f;
				float runIn = Math.max(0, (prog - LATE_FROM) / (1f - LATE_FROM));
				float loose = Math.min(1f, Math.max(0, (prog - tuning.packFrom()) / (1f - tuning.packFrom())));

				// The early term shrinks linearly and is gone at 62.5% of the course.
				float early = Math.max(0, 1f - prog * 1.6f) * front * 1.5f;
				float late = runIn * closer * LATE_FACTOR;
				float finish = runIn * (stamina[i] / 100f) * FINISH_FACTOR;
				// For an 8-stamina runner with equal speed and accel, the drain is 0.55*0.8 =
				// 0.44. That costs 0.0616 stamina per tick.
				float drain = (0.55f + front * 0.5f) * (1.6f - h.stamina() / 10f);
				stamina[i] = Math.max(0, stamina[i] - drain * DRAIN_RATE);
				// fade falls linearly from 1 at FADE_BELOW to 0 at empty. The step multiplier
				// below then runs from 1.0 down to 0.65.
				float fade = stamina[i] < FADE_BELOW ? stamina[i] / FADE_BELOW : 1f;

				float base = 0.75f + h.speed() * 0.085f;
				float wobble = (float) Math.sin(t / 8f + phase[i]) * WOBBLE;
				// Noise spans [-0.294, 0.406), a mean of +0.056 per tick.
				float noise = (random.nextFloat() - 0.42f) * 0.7f;
				// Capped at DRAFT_MAX. For example, a runner 200 behind gets 200/950*2.4, about
				// 0.505, which is clamped to 0.5.
				float draft = Math.min(DRAFT_MAX, (leader - pos[i]) / LANE_LENGTH * DRAFT_GAIN);
				// A runner with no one else still out keeps MAX_VALUE, so it gets no duel bonus.
				float nearest = Float.MAX_VALUE;
				for (int j = 0; j < RaceHorse.COUNT; j++) {
					if (j == i || done[j]) continue;
					nearest = Math.min(nearest, Math.abs(pos[j] - pos[i]));
				}
				float duelGap = tuning.duelGap() * LANE_LENGTH;
				// With the defaults the duel range is 0.045*950 = 42.75 units. The bonus falls
				// linearly from duelBonus at a zero gap to nothing at that range.
				float fight = nearest < duelGap ? (1f - nearest / duelGap) * tuning.duelBonus() : 0f;
				float rhythm = 1f + (float) Math.sin((t * TICK_SECONDS / RHYTHM_PERIOD) * Math.PI * 2 + rhythmPhase[i]) * RHYTHM_AMPLITUDE;

				step[i] = (base + early + late + finish + wobble + noise + draft + fight) * luck[i] * rhythm * (0.65f + 0.35f * fade);
				// With the default tuning, damp and lateSpread are both 0.60, so the kept share
				// stays 0.60 all race.
				show[i] = tuning.damp() + (tuning.lateSpread() - tuning.damp()) * loose;
				stepSum += step[i];
				stepCount++;
			}

			// The mean covers only runners still out, so compression is toward the pace of the
			// remaining field.
			float stepMean = stepCount > 0 ? stepSum / stepCount : 0;
			for (int i = 0; i < RaceHorse.COUNT; i++) {
				if (done[i]) continue;
				float v = stepMean + (step[i] - stepMean) * show[i];
				// Each tick advances a runner by at least MIN_STEP. At that floor the 950-unit
				// course takes 3800 ticks, under MAX_TICKS.
				pos[i] += Math.max(MIN_STEP, v);
				// All steps were computed before this loop, so lane order does not affect
				// movement. Runners crossing on the same tick are ordered by lane index, which
				// puts the lower lane ahead.
				if (pos[i] >= LANE_LENGTH) {
					pos[i] = LANE_LENGTH;
					done[i] = true;
					finishTick[i] = t;
					order.add(i);
				}
			}
			// Cloned because pos keeps changing on later ticks.
			trace.add(pos.clone());
			staminaTrace.add(stamina.clone());
		}

		if (order.size() < RaceHorse.COUNT) {
			EvtaNo.LOGGER.error("VegasCraft: race with seed {} did not finish within {} ticks - {} of {} runners home. Filling the rest by distance.", seed, MAX_TICKS, order.size(), RaceHorse.COUNT);
			Integer[] rest = new Integer[RaceHorse.COUNT];
			for (int i = 0; i < rest.length; i++) rest[i] = i;
			// Runners left out at the stop are placed by distance covered and all get the stop
			// tick as their finish.
			Arrays.sort(rest, (a, b) -> Float.compare(pos[b], pos[a]));
			for (int lane : rest) {
				if (!done[lane]) {
					done[lane] = true;
					finishTick[lane] = t;
					order.add(lane);
				}
			}
		}

		int[] finishOrder = new int[order.size()];
		for (int i = 0; i < finishOrder.length; i++) finishOrder[i] = order.get(i);

		// Runners who cross on the same tick give a gap of 0, which counts as a photo finish.
		boolean photoFinish = finishOrder.length > 1
			&& finishTick[finishOrder[1]] - finishTick[finishOrder[0]] <= PHOTO_FINISH_TICKS;

		return new RaceResult(
			seed,
			trace.toArray(new float[0][]),
			staminaTrace.toArray(new float[0][]),
			finishOrder,
			finishTick,
			photoFinish
		);
	}
}
