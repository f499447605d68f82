/*
 * Drives the static Particle pool directly, without a running game. Each test clears the pool and
 * saves GameScreen.elapsedTime, which spawning and expiry read as the clock, then restores both so
 * other tests see the clock unchanged. The checks cover one motion step, how dead particles leave
 * the live range [0, count) and are reused, the batch colour after drawing, and the cap at the
 * pool's length.
 */
package net.brateto.hardbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Vector2;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The impact dust pool: spawn, update, expiry, reuse and drawing. */
public class ParticleTest {
	private float oldElapsed;

	@Before
	public void clear() {
		oldElapsed = GameScreen.elapsedTime;
		Particle.clearAll();
	}

	@After
	public void restore() {
		Particle.clearAll();
		GameScreen.elapsedTime = oldElapsed;
	}

	/**
	 * The first argument is 0, the drag in the test below, so only gravity -8 acts; the start x is
	 * 1 for every particle.
	 */
	private static void spawn(float birth, float y, float vx, float vy, float lifetime) {
		Particle.spawn(0f, birth, 0.05f, -8f, true, new Vector2(1, y), vx, vy, null, lifetime, 1f);
	}

	@Test
	public void updateMovesWithGravityAndDragNeverFlipsTheSpeed() {
		GameScreen.elapsedTime = 0f;
		Particle.spawn(2f, 0f, 0.05f, -10f, false, new Vector2(1, 5), 1f, 0f, null, 1f, 1f);
		Particle.spawn(2f, 0f, 0.05f, 0f, false, new Vector2(1, 5), 0.1f, 0f, null, 1f, 1f);
		// Worked step with drag 2 and gravity -10 over 0.1 s. x moves by the old speed, 1 + 1 *
		// 0.1 = 1.1. vx becomes 1 - 2 * 0.1 = 0.8. vy becomes 0 - 10 * 0.1 = -1, then -1 + 2 * 0.1
		// = -0.8.
		Particle.updateAll(0.1f);
		Particle p = Particle.pool[0];
		assertEquals(1.1f, p.position.x, 1e-5f);
		assertEquals(0.8f, p.velocity.x, 1e-5f); // 1 - drag * delta
		assertEquals(-0.8f, p.velocity.y, 1e-5f); // gravity, then drag toward 0
		// slower than drag * delta: left as it is
		assertEquals(0.1f, Particle.pool[1].velocity.x, 1e-6f);
	}

	@Test
	public void expiredAndFallenParticlesLeaveTheLiveRangeAndAreReused() {
		GameScreen.elapsedTime = 0f;
		spawn(0f, 5f, 0f, 0f, 0.5f); // expires at 0.5
		spawn(0f, 5f, 0f, 0f, 10f); // lives on
		spawn(0f, 0.01f, 0f, -1f, 10f); // falls below y 0
		Particle expired = Particle.pool[0], keeper = Particle.pool[1], fallen = Particle.pool[2];

		GameScreen.elapsedTime = 0.6f;
		// At 0.6 the first particle has outlived its 0.5 lifetime, and the third one's y has gone
		// from 0.01 to about 0.01 - 0.1 = -0.09, below 0.
		Particle.updateAll(0.1f);
		// the last live one swapped into a dead one's slot is checked too
		assertEquals(1, Particle.count);
		assertSame(keeper, Particle.pool[0]);

		spawn(0.6f, 7f, 0f, 0f, 1f);
		spawn(0.6f, 7f, 0f, 0f, 1f);
		assertEquals(3, Particle.count);
		assertEquals(0.6f, Particle.lastSpawnTime, 0f);
		// the dead objects are reset and reused; the live one is untouched
		assertSame(fallen, Particle.pool[1]);
		assertSame(expired, Particle.pool[2]);
		assertEquals(7f, expired.position.y, 0f);
		assertEquals(5f, keeper.position.y, 0f);
	}

	@Test
	public void drawingFadedParticlesGivesTheBatchItsColourBack() {
		GameScreen.elapsedTime = 0.5f;
		spawn(0f, 5f, 0f, 0f, 1f); // half faded
		final Color live = new Color(1, 1, 1, 1); // the batch hands out its own colour
		// The proxy Batch answers getColor with the same live object every time and writes both
		// setColor forms into it. If drawAll left the half-faded colour set, or changed the
		// returned colour in place, live would not end up white.
		Batch batch = (Batch) Proxy.newProxyInstance(Batch.class.getClassLoader(), new Class<?>[] {Batch.class}, (proxy, method, args) -> {
			if (method.getName().equals("getColor")) return live;
			if (method.getName().equals("setColor")) {
				if (args.length == 1) live.set((Color) args[0]);
				else live.set((Float) args[0], (Float) args[1], (Float) args[2], (Float) args[3]);
			}
			return null;
		});
		Particle.drawAll(batch);
		assertEquals(Color.WHITE, live);
	}

	@Test
	public void spawnsPastThePoolSizeAreDropped() {
		// Spawns five more than the pool holds; the extras are dropped, so count stops at
		// pool.length instead of running past the array.
		for (int i = 0; i < Particle.pool.length + 5; i++) spawn(0f, 5f, 0f, 0f, 1f);
		assertEquals(Particle.pool.length, Particle.count);
	}
}
