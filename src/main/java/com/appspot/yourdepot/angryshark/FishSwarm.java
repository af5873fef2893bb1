/*
 * Moves a school of fish sideways across an area and draws their animated frames. setFrames must
 * be called before populate, spawn, update or draw, because those read the frames and the shared
 * diagonal margin. spawn places each fish just off the left or right edge, and update advances its
 * frame and position, turning it back once it is a diagonal beyond any edge. findNearest picks the
 * closest fish lying well inside a given rectangle.
 */
package com.appspot.yourdepot.angryshark;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class FishSwarm {

	private List<Trajectory> fish;
	private int fishCount;
	private Drawable[] frames;
	private int width;
	private int height;
	/**
	 * The diagonal of the first frame: 30 by 40 gives 50. It is static, so shared by
	 * all swarms.
	 */
	public static int diagonal;

	Random random = new Random();

	public FishSwarm(int width, int height, int count) {
		this.width = width;
		this.height = height;
		fish = new ArrayList<Trajectory>();
		fishCount = count;
	}

	public final void update() {
		for (Trajectory t : fish) {
			// animation
			t.setFrame(t.getFrame() + 1);
			// Frames wrap, so with 8 frames the index runs 0 to 7 and back to 0.
			if (t.getFrame() == frames.length) {
				t.setFrame(0);
			}

			// movement
			t.setX(t.getX() + t.getVelocityX());
			if (t.getX() < -diagonal) {
				t.setX(-diagonal);
				t.setVelocityX(-t.getVelocityX());
			}
			// Example: with width 480 and diagonal 50, a fish at 525 moving by 8 reaches 533, is
			// pinned to 530 and turns back at -8.
			if (t.getX() >= width + diagonal) {
				t.setX(width + diagonal);
				t.setVelocityX(-t.getVelocityX());
			}

			t.setY(t.getY() + t.getVelocityY());
			if (t.getY() < -diagonal) {
				t.setY(-diagonal);
				t.setVelocityY(-t.getVelocityY());
			}
			if (t.getY() >= height + diagonal) {
				t.setY(height + diagonal);
				t.setVelocityY(-t.getVelocityY());
			}
		}
	}

	public final void draw(Canvas c) {
		for (Trajectory t : fish) {
			Drawable frame = frames[t.getFrame()];
			c.save();
			c.translate(t.getX(), t.getY());

			// Scaling after the translate mirrors the frame about the fish's x, so left-moving
			// fish face left and extend to the left of that point.
			if (t.getVelocityX() < 0) {
				c.scale(-1f, 1f);
			}

			frame.draw(c);
			c.restore();
		}
	}

	public final void setFrames(Drawable[] frames) {
		this.frames = frames;
		int w = frames[0].getBounds().width();
		int h = frames[0].getBounds().height();
		diagonal = (int) Math.sqrt(w * w + h * h);
	}

	public final void populate() {
		for (int i = 0; i < fishCount; i++) {
			spawn(0, 0);
		}
	}

	public final void spawn(int x, int y) {
		// Speed is between 6 and 10 pixels per update, with a random direction.
		float velX = 6.0f + (random.nextFloat() * 4);
		if (random.nextBoolean()) {
			velX = -velX;
		}

		// nextInt needs height above 20. The result is kept between 10 and height - 20; for
		// example, height 800 with a roll of 785 gives 795, which is clamped to 780.
		y += random.nextInt(height - 20) + 10;
		if (y < 10) {
			y = 10;
		} else if (y > height - 20) {
			y = height - 20;
		}

		Trajectory t = null;
		if (velX > 0) {
			// Rightward fish start x further beyond the left margin; leftward fish start at the
			// right margin whatever x is.
			t = new Trajectory(-diagonal - x, y, velX);
		} else {
			t = new Trajectory(width + diagonal, y, velX);
		}

		// A random first frame keeps the fish from flapping in step.
		t.setFrame(random.nextInt(frames.length));
		fish.add(t);
	}

	public final int getFishCount() {
		return fish.size();
	}

	public final void removeFish(Trajectory t) {
		fish.remove(t);
	}

	/* 
	 * get the fish closest to (x,y) but also inside the safe area
	 * */
	public final Trajectory findNearest(float x, float y, Rect safe) {

		Trajectory closest = null;
		float distance = Float.MAX_VALUE;
		for (Trajectory t : fish) {
			// Fish closer than 10 pixels to the safe rectangle's edges are skipped, and if none
			// remain the result is null. Squared distances are compared, and on a tie the earlier
			// fish is kept.
			if (t.getX() < safe.left + 10 || t.getX() > safe.right - 10
					|| t.getY() < safe.top + 10 || t.getY() > safe.bottom - 10) {
				continue;
			}
			float d = (x - t.getX()) * (x - t.getX()) + (y - t.getY())
					* (y - t.getY());
			if (closest == null || d < distance) {
				closest = t;
				distance = d;
			}
		}
		return closest;
	}
}
