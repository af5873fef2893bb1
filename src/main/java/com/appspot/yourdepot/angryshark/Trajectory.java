package com.appspot.yourdepot.angryshark;

public final class Trajectory {
	private float startX;
	private float startY;
	private float velocityX;
	private float velocityY;
	private float x;
	private float y;
	private int frame;
	private boolean launched;
	private boolean landed;
	
	private int counter;
	private float angle;

	public Trajectory(final float x, final float y, final float velocityX) {
		this.startX = this.x = x;
		this.startY = this.y = y;
		this.launched = false;
		this.landed = false;
		this.counter = 0;
		this.velocityX = velocityX;
		this.velocityY = 0.0f;
		this.frame = 0;
		
		// velocityY starts at zero here, so the initial angle is 90.
		updateAngle();
	}
	
	// Heading in degrees derived from the current velocity, offset by 90
	private void updateAngle() {
		// Float division means velocityX of zero gives an infinite ratio and a 180 angle, unless
		// velocityY is also zero. Otherwise the range is 0 to 180, e.g. 3 and 3 give 90 + 45 =
		// 135.
		this.angle = 90.0f + (float) ((Math.atan(velocityY/velocityX) * 180.0f) / Math.PI);
	}
	/**
	 * @return the velocityX
	 */
	public final float getVelocityX() {
		return velocityX;
	}

	/**
	 * @param velocityX the velocityX to set
	 */
	public final void setVelocityX(float velocityX) {
		this.velocityX = velocityX;
		// Velocity setters recompute the angle so it tracks velocity; position setters leave it
		// alone.
		updateAngle();
	}

	/**
	 * @return the velocityY
	 */
	public final float getVelocityY() {
		return velocityY;
	}

	/**
	 * @param velocityY the velocityY to set
	 */
	public final void setVelocityY(float velocityY) {
		this.velocityY = velocityY;
		updateAngle();
	}

	/**
	 * @return the x
	 */
	public final float getX() {
		return x;
	}

	/**
	 * @param x the x to set
	 */
	public final void setX(float x) {
		this.x = x;
	}

	/**
	 * @return the y
	 */
	public final float getY() {
		return y;
	}

	/**
	 * @param y the y to set
	 */
	public final void setY(float y) {
		this.y = y;
	}

	/**
	 * @return the frame
	 */
	public final int getFrame() {
		return frame;
	}

	/**
	 * @param frame the frame to set
	 */
	public final void setFrame(int frame) {
		this.frame = frame;
	}

	/**
	 * @param launched the launched to set
	 */
	public final void setLaunched(boolean launched) {
		this.launched = launched;
	}

	/**
	 * @return the launched
	 */
	public final boolean isLaunched() {
		return launched;
	}

	/**
	 * Offsets use width/1.8 and height/1.6, not halves: width 90, height 80 at (100,100) gives
	 * (50,50).
	 */
	public final void centerAt(float x, float y, int width, int height) {
		this.x = (x-width/1.8f);
		this.y = (y-height/1.6f);
	}

	public final boolean isLanded() {
		return landed;
	}

	public final void setLanded(boolean landed) {
		this.landed = landed;
	}
}
