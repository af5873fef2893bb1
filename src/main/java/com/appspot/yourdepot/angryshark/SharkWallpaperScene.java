/*
 * Runs a live-wallpaper scene in which a shark swims over a scrolling, frame-animated background,
 * lunges at food bubbles spawned from the left or right, and marks the glass with a crack when it
 * lands with nothing to eat, while energy and hunger bars are drawn on top. init loads sounds,
 * sprites and stats, and onSizeChanged then decodes the backgrounds, sizes them to the screen,
 * calls onUpdate to rebuild the shark, swarms and particles, and creates the back buffer.
 * advanceImage draws each frame into that buffer and passes it through RippleMesh to the screen,
 * so it must not run before onSizeChanged has finished, which the initPending flag enforces.
 * Touches, preference changes and skin detection all feed the shared scroll offsets, target, stats
 * and christmasMode that the frame loop reads.
 */
package com.appspot.yourdepot.angryshark;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.appspot.feedcontents.AnimatedDrawable;
import com.appspot.feedcontents.DrawableSprite;
import com.appspot.feedcontents.MainActivity;
import com.appspot.feedcontents.RippleMesh;
import com.appspot.feedcontents.ShakeWallpaperBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses base-class state it does not declare (sound, prefs, random, screenWidth, screenHeight,
 * delta, active, initPending, imageIndex, lastChangeTime), reading and writing it directly.
 */
public final class SharkWallpaperScene extends ShakeWallpaperBase {

  /**
   * Static, so every instance of this class shares one SharkStats; init and
   * onSharedPreferenceChanged create it if needed and reload it from preferences.
   */
  private static SharkStats stats;
  /**
   * Preference key for autoSlide, written by onTouch and read back in onSharedPreferenceChanged.
   */
  private static String autoSlideKey = "auto_slide";
  /**
   * Preference key for backgroundRes, written when the next button cycles backgrounds.
   */
  private static String currentBackgroundKey = "current_bckg";
  /**
   * Lifetime in milliseconds of each crack overlay.
   */
  private static long animDuration = 6000;
  /**
   * Package name probed through PackageManager to detect the skin, and used in the market link
   * when it is missing.
   */
  private static final String CHRISTMAS_SKIN = "com.appspot.yourdepot.angryshark.christmas";
  private final static String SKIN_PREFERRED = "skin_preffered";

  /**
   * First of three consecutive background resource IDs; -1 until onSizeChanged or a preference
   * supplies one.
   */
  private int backgroundRes = -1;
  /**
   * ID whose frames are currently decoded in backgroundFrames, so onSizeChanged decodes again only
   * when backgroundRes differs.
   */
  private int lastBackgroundRes = -1;

  private Bitmap[] backgroundFrames = new Bitmap[3];
  private Bitmap[] christmasBackgroundFrames = new Bitmap[3];

  /**
   * Twenty slots: 0 to 11 are loaded in init and the rest are filled by reusing those drawables,
   * so several slots share one Drawable.
   */
  private Drawable[] sharkFrames = new Drawable[20];
  private Drawable[] christmasSharkFrames = new Drawable[20];
  private Drawable particleDrawable1;
  private Drawable particleDrawable2;
  /**
   * Scratch field reused by onUpdate and spawnBubbles while picking each particle's drawable.
   */
  private Drawable currentParticle;
  private Drawable christmasParticle1;
  private Drawable christmasParticle2;
  private Drawable crackDrawable;

  /**
   * particleItems and particlePositions are parallel by index, as are bubbleItems and
   * bubblePositions; each position is the base x and y before the animation's offset.
   */
  private List<Drawable> particleItems = new ArrayList<Drawable>();
  private List<Drawable> bubbleItems = new ArrayList<Drawable>();
  private int[][] particlePositions;
  private int[][] bubblePositions;
  /**
   * Replaced in onUpdate by max(screenWidth, screenHeight) / 5 when christmasMode is on.
   */
  private int particleCount = 20;
  private int bubbleCount = 30;

  private SharkAnimation world;
  private DrawableSprite foodIcon;
  private DrawableSprite leftFoodIcon;
  private DrawableSprite rightFoodIcon;
  private DrawableSprite lifeIcon;
  private DrawableSprite nextButton;
  private DrawableSprite autoButton;
  private DrawableSprite manualButton;
  private DrawableSprite skinButton;
  private DrawableSprite iconButton;

  /**
   * Active crack overlays, capped at eight in advanceImage and pruned once their animation ends.
   */
  private List<AnimatedDrawable> crackEffects = new ArrayList<AnimatedDrawable>();
  
  /**
   * Time of the last background frame change, which advanceImage spaces at least 300 ms apart.
   */
  private long lastFrameTime;
  /**
   * Full-screen buffer everything below the HUD is drawn into before RippleMesh copies it to the
   * real canvas.
   */
  private Canvas backCanvas;
  private Bitmap backBuffer;

  Paint paint = new Paint();
  private Interpolator linearInterp = new LinearInterpolator();
  private Interpolator accelInterp = new AccelerateInterpolator(1.0f);

  /**
   * autoSlide drives scrollX back and forth on its own; scrollingRight is the current direction,
   * true while scrollX is decreasing.
   */
  boolean autoSlide = true;
  boolean scrollingRight = true;
  /**
   * scrollX stays between screenWidth - bgWidth and 0, and scrollY between plus and minus
   * (bgHeight - screenHeight) / 2.
   */
  int scrollX = 0, scrollY = 0;
  /**
   * Placeholder size used until onSizeChanged computes the scaled background size.
   */
  private int bgWidth = 160;
  private int bgHeight = 120;

  private FishSwarm fishGroup;
  private Drawable[] swimFrames = new Drawable[3];
  private Drawable[] clownfishFrames = new Drawable[6];
  private Drawable[] leftBubbleFrames = new Drawable[2];
  private Drawable[] rightBubbleFrames = new Drawable[2];

  private FishSwarm leftBubbles;
  private FishSwarm rightBubbles;

  /**
   * FRAMES counts shark animation slots; NUM_FRAMES counts background and swim frames.
   */
  private static final int FRAMES = 20;
  private static final int NUM_FRAMES = 3;

  /**
   * Read from preferences; together with skinPreferred it decides whether an installed skin is
   * switched on.
   */
  private boolean redirected = false;

  private boolean skinPreferred = false;

  /**
   * Set by the package probe in loadSkinResources; christmasMode is true only when this is true
   * and redirected or skinPreferred is set.
   */
  private boolean christmasInstalled = false;

  private boolean christmasMode = false;

  private float lastTouchY;

  /**
   * Food bubble the shark is lunging at, or null; when the shark lands, null means a crack and
   * non-null means a catch.
   */
  private Trajectory target = null;

  private float lastTouchX;

  /**
   * True between ACTION_DOWN and ACTION_UP, so drags only scroll while a press is in progress.
   */
  private boolean touching = false;

  /**
   * IDs under which init registers each sound with the inherited sound player.
   */
  private static final int SHARK_SOUND = 1;
  private static final int BUBBLE_SOUND = 2;
  private static final int BUTTON_SOUND = 3;
  private static final int CRACK_SOUND = 4;

  @Override
  public boolean init(Context c) {
    // Called first, since sound and prefs used below are inherited and read straight after.
    super.init(c);
    // randomMode makes advanceImage pick a random background frame instead of stepping in order.
    randomMode = true;
    frameCount = NUM_FRAMES;

    sound.loadSound(SHARK_SOUND, R.raw.shark);
    sound.loadSound(BUBBLE_SOUND, R.raw.bubble_sound);
    sound.loadSound(BUTTON_SOUND, R.raw.button);
    sound.loadSound(CRACK_SOUND, R.raw.glassbreak);

    for (int i = 0; i < NUM_FRAMES; i++) {
      // Assumes sharkm0, left0 and right0 are each followed by consecutive resource IDs for their
      // later frames.
      swimFrames[i] = c.getResources().getDrawable(R.drawable.sharkm0 + i);
      swimFrames[i].setBounds(0, 0, swimFrames[i].getIntrinsicWidth(),
                              swimFrames[i].getIntrinsicHeight());
    }
    for (int i = 0; i < 2; i++) {
      leftBubbleFrames[i] = c.getResources().getDrawable(R.drawable.left0 + i);
      leftBubbleFrames[i].setBounds(0, 0, leftBubbleFrames[i].getIntrinsicWidth(),
                                    leftBubbleFrames[i].getIntrinsicHeight());
    }
    for (int i = 0; i < 2; i++) {
      rightBubbleFrames[i] = c.getResources().getDrawable(R.drawable.right0 + i);
      rightBubbleFrames[i].setBounds(0, 0, rightBubbleFrames[i].getIntrinsicWidth(),
                                     rightBubbleFrames[i].getIntrinsicHeight());
    }

    // It loads shark0 through shark0 + 11, which relies on those resource IDs being consecutive.
    // Bounds are 1.5 times the intrinsic size, so a 100x60 frame is drawn at 150x90.
    for (int i = 0; i < 12; i++) {
      sharkFrames[i] = c.getResources().getDrawable(R.drawable.shark0 + i);
      sharkFrames[i].setBounds(0, 0, sharkFrames[i].getIntrinsicWidth() * 3 / 2,
                               sharkFrames[i].getIntrinsicHeight() * 3 / 2);
    }
    // attack
    sharkFrames[FRAMES - 1] = sharkFrames[9];
    sharkFrames[FRAMES - 2] = sharkFrames[10];
    sharkFrames[FRAMES - 3] = sharkFrames[11];
    sharkFrames[FRAMES - 4] = sharkFrames[10];
    sharkFrames[FRAMES - 5] = sharkFrames[9];
    sharkFrames[FRAMES - 6] = sharkFrames[8];
    // Runs after the six attack slots are copied, because it overwrites slots 8 to 11; the result
    // is slots 8 to 13 holding frames 6, 5, 4, 3, 2, 1 and slots 14 to 19 holding frames 8, 9, 10,
    // 11, 10, 9.
    for (int i = 1; i <= FRAMES - 14; i++) {
      sharkFrames[FRAMES - 6 - i] = sharkFrames[i];
    }

    particleDrawable1 = c.getResources().getDrawable(R.drawable.particle1);
    particleDrawable1.setBounds(0, 0, particleDrawable1.getIntrinsicWidth(),
                                particleDrawable1.getIntrinsicHeight());
    particleDrawable2 = c.getResources().getDrawable(R.drawable.particle2);
    particleDrawable2.setBounds(0, 0, particleDrawable2.getIntrinsicWidth(),
                                particleDrawable2.getIntrinsicHeight());
    crackDrawable = c.getResources().getDrawable(R.drawable.crack_shark);
    crackDrawable.setBounds(0, 0, crackDrawable.getIntrinsicWidth(),
                                  crackDrawable.getIntrinsicHeight());

    lifeIcon = new DrawableSprite();
    lifeIcon.setDrawable(c.getResources().getDrawable(R.drawable.life));
    foodIcon = new DrawableSprite();
    foodIcon.setDrawable(c.getResources().getDrawable(R.drawable.food));
    leftFoodIcon = new DrawableSprite();
    leftFoodIcon.setDrawable(c.getResources().getDrawable(R.drawable.leftfood));
    rightFoodIcon = new DrawableSprite();
    rightFoodIcon.setDrawable(c.getResources().getDrawable(R.drawable.rightfood));
    nextButton = new DrawableSprite();
    nextButton.setDrawable(c.getResources().getDrawable(R.drawable.next));
    autoButton = new DrawableSprite();
    autoButton.setDrawable(c.getResources().getDrawable(R.drawable.automatic));
    manualButton = new DrawableSprite();
    manualButton.setDrawable(c.getResources().getDrawable(R.drawable.manual));
    skinButton = new DrawableSprite();
    skinButton.setDrawable(c.getResources().getDrawable(R.drawable.skin));
    iconButton = new DrawableSprite();
    iconButton.setDrawable(c.getResources().getDrawable(R.drawable.icon));

    // Created only once because the field is static; load then refreshes it from the inherited
    // prefs.
    if (stats == null) {
      stats = new SharkStats();
    }
    stats.load(prefs);

    return true;
  }

  /**
   * Maps a 0 to 100 bar value to a colour: above 50 is green, 11 to 50 is yellow, 10 or less is
   * red; for example 50 gives yellow and 10 gives red.
   */
  private static int barColor(int value) {
    return value > 50 ? Color.GREEN : (value <= 10) ? Color.RED : Color.YELLOW;
  }

  @Override
  public void advanceImage(Canvas c, boolean preview) {
    // Skips drawing while inactive or while onSizeChanged or loadSkinResources is rebuilding
    // buffers and swarms.
    if (!active || initPending) {
      return;
    }

    if ((SystemClock.elapsedRealtime() - lastFrameTime) > 300) {
      if (randomMode) {
        // Loops until the random index differs from the previous one, which needs NUM_FRAMES above
        // 1 to end.
        int prev = imageIndex;
        while (prev == imageIndex) {
          imageIndex = random.nextInt(NUM_FRAMES);
        }
      } else {
        imageIndex++;
        if (imageIndex == NUM_FRAMES) {
          imageIndex = 0;
        }
      }

      // In preview, about one in 100 frame changes drops a food bubble on a random side.
      if (preview && random.nextInt(100) == 0) {
        if (random.nextBoolean()) {
          leftBubbles.spawn(scrollX, scrollY);
        } else {
          rightBubbles.spawn(scrollX, scrollY);
        }
      }

      lastFrameTime = SystemClock.elapsedRealtime();
    }

    // Half of all frames, on average, disturb the ripple mesh at a random screen point.
    if (random.nextInt(2) == 0) {
      RippleMesh.disturb(random.nextInt(screenWidth), random.nextInt(screenHeight));
    }
    RippleMesh.step();

    // Moves one pixel per frame between the edges; with screenWidth 480 and bgWidth 600 the range
    // is -120 to 0, and reaching -120 flips the direction back toward 0.
    if (autoSlide) {
      if (scrollingRight) {
        if (scrollX > screenWidth - bgWidth) {
          scrollX--;
        } else {
          scrollX = screenWidth - bgWidth;
          scrollingRight = false;
        }
      } else {
        if (scrollX < 0) {
          scrollX++;
        } else {
          scrollX = 0;
          scrollingRight = true;
        }
      }
    }
    // Vertical drag eases back to 0 by one pixel per frame in preview or while auto sliding.
    if (preview || autoSlide) {
      if (scrollY < 0) {
        scrollY++;
      } else if (scrollY > 0) {
        scrollY--;
      }
    }

    // The background is scaled every frame and shifted up by half the extra height, so with
    // bgHeight 1000 and screenHeight 800 it sits 100 pixels higher, plus scrollY.
    backCanvas.save();
    Bitmap bckg;
    if (christmasMode) {
      bckg = Bitmap.createScaledBitmap(christmasBackgroundFrames[imageIndex], bgWidth, bgHeight,
                                 false);
    } else {
      bckg = Bitmap.createScaledBitmap(backgroundFrames[imageIndex], bgWidth, bgHeight, false);
    }
    backCanvas.translate(scrollX, scrollY - (bgHeight - screenHeight) / 2);
    backCanvas.drawBitmap(bckg, 0, 0, null);
    fishGroup.draw(backCanvas);
    backCanvas.restore();

    // Simulation steps are paced by the world's delay, separately from the 300 ms background frame
    // pace.
    if ((SystemClock.elapsedRealtime() - lastChangeTime) > world.getDelay()) {
      world.animate();
      fishGroup.update();
      leftBubbles.update();
      rightBubbles.update();

      lastChangeTime = SystemClock.elapsedRealtime();
    

      Trajectory shark = world.getFirstShark();
      // Visible window in background coordinates; adding rect.left and rect.top converts a screen
      // point, so with scrollX -50 a shark at screen x 100 is at background x 150.
      Rect rect = new Rect(-scrollX, (bgHeight - screenHeight) / 2 - scrollY, screenWidth
          - scrollX, (bgHeight + screenHeight) / 2 - scrollY);

      // attack fish
      if (random.nextInt(10) == 0 && stats.getHunger() < 98 && !shark.isLaunched()
          && target == null) {

        float sharkX = shark.getX() + rect.left;
        float sharkY = shark.getY() + rect.top;

        Trajectory lt = leftBubbles.findNearest(sharkX, sharkY, rect);
        Trajectory rt = rightBubbles.findNearest(sharkX, sharkY, rect);

        // Compares squared distances, so no square root is needed; ties go to the left bubble, and
        // if both are null target stays null.
        if (lt != null && rt != null) {
          if ((sharkX - lt.getX()) * (sharkX - lt.getX()) + (sharkY - lt.getY())
                  * (sharkY - lt.getY()) <= (sharkX - rt.getX()) * (sharkX - rt.getX())
                  + (sharkY - rt.getY()) * (sharkY - rt.getY())) {
            target = lt;
          } else {
            target = rt;
          }
        } else if (lt != null) {
          target = lt;
        } else {
          target = rt;
        }

        // Aims five velocity steps ahead of the bubble, converted back to screen coordinates; with
        // target x 200, velocity 2 and rect.left 50 the shark centres at x 160, and slot FRAMES -
        // 6 starts the attack sequence.
        if (target != null) {
          spawnBubbles();
          shark.setLaunched(true);
          shark.setFrame(FRAMES - 6);
          world.getFirstShark().centerAt(target.getX() - rect.left + target.getVelocityX() * 5,
                                         target.getY() - rect.top + target.getVelocityY() * 5,
                                         sharkFrames[0].getBounds().width(),
                                         sharkFrames[0].getBounds().height());
          RippleMesh.disturb((int) (target.getX() - rect.left + target.getVelocityX() * 5),
                             (int) (target.getY() - rect.top + target.getVelocityY() * 5));
        }
      }
    }
    // Drawn without the background translation, so the shark's coordinates are screen coordinates.
    world.draw(backCanvas);

    // Bubbles and particles share the background translation so they scroll with it.
    backCanvas.save();
    backCanvas.translate(scrollX, scrollY - (bgHeight - screenHeight) / 2);
    leftBubbles.draw(backCanvas);
    rightBubbles.draw(backCanvas);

    // Normal particles go into the back buffer and get the ripple; christmas particles are drawn
    // later straight onto the screen, above the HUD.
    if (!christmasMode) {
      for (int i = 0; i < particleCount; i++) {
        Drawable droplet = particleItems.get(i);
        backCanvas.save();
        backCanvas.translate(particlePositions[i][0], particlePositions[i][1]);
        droplet.draw(backCanvas);
        backCanvas.restore();
      }
    }

    // Skips the burst until spawnBubbles has run, since bubbleItems starts empty and
    // bubblePositions starts null.
    if (bubbleCount == bubbleItems.size()) {
      for (int i = 0; i < bubbleCount; i++) {
        Drawable bubble = bubbleItems.get(i);
        backCanvas.save();
        backCanvas.translate(bubblePositions[i][0], bubblePositions[i][1]);
        bubble.draw(backCanvas);
        backCanvas.restore();
      }
    }
    backCanvas.restore();

    RippleMesh.drawMesh(c, backBuffer);

    // The shark sound plays on every frame drawn while the first shark shows slot FRAMES - 4.
    if (world.getFirstShark().getFrame() == FRAMES - 4) {
      sound.play(SHARK_SOUND, 0, false);
    }

    // crack the glass.
    if (world.getFirstShark().isLanded()) {
      if (target == null) {
        sound.play(CRACK_SOUND, 0, false);

        float x = world.getFirstShark().getX();
        float y = world.getFirstShark().getY();

        // Both animations hold a fixed value, placing the crack at the landing point with one
        // random rotation about its centre for animDuration.
        Animation crackAnim = new TranslateAnimation(x, x, y, y);
        crackAnim.setDuration(animDuration);
        crackAnim.initialize(10, 10, 10, 10);
        crackAnim.setInterpolator(linearInterp);
        crackAnim.setRepeatCount(0);
        crackAnim.setFillAfter(false);

        float rotation = random.nextFloat() * 360;
        Animation rotateAnim = new RotateAnimation(rotation, rotation, x + crackDrawable.getBounds().right / 2, y
                + crackDrawable.getBounds().bottom / 2);
        rotateAnim.setDuration(animDuration);
        rotateAnim.initialize(10, 10, 10, 10);
        rotateAnim.setRepeatCount(0);
        rotateAnim.setInterpolator(linearInterp);

        AnimationSet anim = new AnimationSet(true);
        anim.addAnimation(crackAnim);
        anim.addAnimation(rotateAnim);

        anim.setRepeatCount(0);
        anim.setFillAfter(false);
        anim.startNow();

        // With eight overlays stored the oldest is dropped before adding, so at most eight remain.
        if (crackEffects.size() > 7) {
          crackEffects.remove(0);
        }
        crackEffects.add(new AnimatedDrawable(crackDrawable, anim));

        // Vibrates for 100 ms only when the inherited flag, the player's flag and a vibrator are
        // all present.
        if (vibrationEnabled && sound.isVibrationEnabled() && sound.getVibrator() != null) {
          sound.getVibrator().vibrate(100);
        }
      } else {
        if (!preview) {
          // Hunger grows by 5 per catch, only outside preview.
          stats.setHunger(stats.getHunger() + 5);
        }

        // Removed from both swarms because the target may have come from either.
        leftBubbles.removeFish(target);
        rightBubbles.removeFish(target);

        target = null;
      }

      world.getFirstShark().setLanded(false);
    }

    // Buttons sit below the life bar; with a lifeIcon height of 64 the group top is 30 + 64 + 20 =
    // 114, and the skin or icon button goes 30 pixels below the left food icon.
    if (!preview) {
      int spacing = 20;
      int buttonGroupTop = (30 + lifeIcon.getHeight()) + spacing;
      int buttonGroupSide = 10;
      nextButton.draw(c, screenWidth - rightFoodIcon.getWidth() - buttonGroupSide,
                      buttonGroupTop);
      if (autoSlide) {
        manualButton.draw(c, buttonGroupSide, buttonGroupTop);
      } else {
        autoButton.draw(c, buttonGroupSide, buttonGroupTop);
      }
      rightFoodIcon.draw(c, screenWidth - rightFoodIcon.getWidth() - buttonGroupSide, buttonGroupTop
              + nextButton.getHeight() + spacing);
      leftFoodIcon.draw(c, buttonGroupSide, buttonGroupTop + nextButton.getHeight() + spacing);
      if (!redirected) {
        if (christmasMode) {
          iconButton.draw(c, buttonGroupSide, buttonGroupTop + nextButton.getHeight() + spacing
              + leftFoodIcon.getHeight() + 30);
        } else {
          skinButton.draw(c, buttonGroupSide, buttonGroupTop + nextButton.getHeight() + spacing
              + leftFoodIcon.getHeight() + 30);
        }
      }
    }

    // Bars fill from the bottom; with energy 75 and an icon height of 80 the top is (100 - 75) *
    // 80 / 100 + 30 = 50, covering the lower 60 pixels.
    paint.setStyle(Paint.Style.FILL);
    paint.setAlpha(100);
    paint.setColor(barColor(stats.getEnergy()));
    c.drawRect(10, (100 - stats.getEnergy()) * lifeIcon.getHeight() / 100 + 30, 10
        + lifeIcon.getWidth(), 30 + lifeIcon.getHeight(), paint);
    lifeIcon.draw(c, 10, 30);

    paint.setColor(barColor(stats.getHunger()));
    c.drawRect(screenWidth - foodIcon.getWidth() - 10,
               (100 - stats.getHunger()) * foodIcon.getHeight() / 100 + 30,
               screenWidth - 10, 30 + foodIcon.getHeight(), paint);
    foodIcon.draw(c, screenWidth - foodIcon.getWidth() - 10, 30);

    if (christmasMode) {
      for (int i = 0; i < particleCount; i++) {
        Drawable droplet = particleItems.get(i);
        c.save();
        c.translate(particlePositions[i][0], particlePositions[i][1]);
        droplet.draw(c);
        c.restore();
      }
    }

    // remove(i--) keeps the index on the element that slid into the removed slot.
    for (int i = 0; i < crackEffects.size(); i++) {
      AnimatedDrawable crack = crackEffects.get(i);
      if (crack.getAnimation().hasEnded()) {
        crackEffects.remove(i--);
      } else {
        crack.draw(c);
      }
    }
  }

  @Override
  public void updateDelta(float d) {
    // The inherited delta is read after super.updateDelta, and scrollX moves by that fraction of
    // the scrollable width.
    super.updateDelta(d);

    scrollX -= delta * (screenWidth - bgWidth);
    // Clamps to either edge and sets the direction so auto slide continues away from that edge.
    if (scrollX >= 0) {
      scrollX = 0;
      scrollingRight = true;
    } else if (scrollX <= screenWidth - bgWidth) {
      scrollX = screenWidth - bgWidth;
      scrollingRight = false;
    }
  }

  @Override
  public void onUpdate() {
    particleItems.clear();
    world = new SharkAnimation(screenWidth, screenHeight);
    if (christmasMode) {
      world.setFrames(christmasSharkFrames);
    } else {
      world.setFrames(sharkFrames);
    }
    world.spawn();

    fishGroup = new FishSwarm(bgWidth, bgHeight, 3);
    if (christmasMode) {
      fishGroup.setFrames(clownfishFrames);
    } else {
      fishGroup.setFrames(swimFrames);
    }
    fishGroup.populate();

    leftBubbles = new FishSwarm(bgWidth, bgHeight, 2);
    leftBubbles.setFrames(leftBubbleFrames);
    leftBubbles.populate();

    rightBubbles = new FishSwarm(bgWidth, bgHeight, 2);
    rightBubbles.setFrames(rightBubbleFrames);
    rightBubbles.populate();

    if (christmasMode) {
      // One snow particle per five pixels of the longer side, so 1280 gives 256.
      particleCount = Math.max(screenWidth, screenHeight) / 5;
      Drawable drawable;
      particlePositions = new int[particleCount][];
      for (int i = 0; i < particleCount; i++) {
        // Each fall lasts 10 to 15 times screenHeight in ms, so 8000 to 11999 ms at a height of
        // 800, with sideways drift of up to screenHeight / 8 either way.
        int yLength = screenHeight * 10 + random.nextInt(screenHeight * 5);

        int delay = random.nextInt(yLength);

        AnimationSet animSet = new AnimationSet(false);
        if (random.nextBoolean()) {
          drawable = christmasParticle1;
        } else {
          drawable = christmasParticle2;
        }
        Animation translateAnim = new TranslateAnimation(0, screenHeight / 8 - random.nextInt(screenHeight / 4), 0,
                                                         screenHeight + drawable.getIntrinsicHeight());
        translateAnim.setDuration(yLength);
        translateAnim.setInterpolator(linearInterp);
        translateAnim.setRepeatCount(-1);
        translateAnim.initialize(10, 10, 10, 10);

        particlePositions[i] = new int[] { random.nextInt(screenWidth),
                                      -drawable.getIntrinsicHeight() };

        Animation rotateAnim = new RotateAnimation(random.nextInt(360), random
            .nextInt(360), drawable.getIntrinsicWidth() / 2, drawable
            .getIntrinsicHeight() / 2);
        rotateAnim.setDuration(yLength);
        rotateAnim.setInterpolator(linearInterp);
        rotateAnim.setRepeatCount(-1);
        rotateAnim.initialize(10, 10, 10, 10);

        Animation scaleAnim = new ScaleAnimation(1.0f, 0.05f, 1.0f, 0.05f, drawable
            .getIntrinsicWidth() / 2, drawable.getIntrinsicHeight() / 2);
        scaleAnim.setDuration(yLength);
        scaleAnim.setInterpolator(accelInterp);
        scaleAnim.setRepeatCount(-1);
        scaleAnim.initialize(10, 10, 10, 10);

        animSet.addAnimation(scaleAnim);
        animSet.addAnimation(rotateAnim);
        animSet.addAnimation(translateAnim);

        // Each child waits a random part of its own duration, and the set adds up to 5 times
        // screenHeight ms more, so particles do not fall together.
        rotateAnim.setStartOffset(delay);
        translateAnim.setStartOffset(delay);
        scaleAnim.setStartOffset(delay);

        animSet.setRepeatCount(-1);
        animSet.setStartOffset(random.nextInt(screenHeight * 5));
        animSet.startNow();

        particleItems.add(new AnimatedDrawable(drawable, animSet));
      }
    } else {
      // Normal particles rise from bgHeight + height to 0 relative to a start just above the top;
      // with bgHeight 1000 a rise takes 5000 to 7999 ms after an offset of up to 20000 ms.
      particlePositions = new int[particleCount][];

      for (int i = 0; i < particleCount; i++) {
        if (random.nextBoolean()) {
          currentParticle = particleDrawable1;
        } else {
          currentParticle = particleDrawable2;
        }
        Animation translateAnim = new TranslateAnimation(0, bgHeight / 10 - random
            .nextInt(bgHeight / 5), bgHeight
            + currentParticle.getIntrinsicHeight(), 0);
        translateAnim.setDuration(bgHeight * 5 + random.nextInt(bgHeight * 3));
        translateAnim.setRepeatCount(-1);
        translateAnim.initialize(10, 10, 10, 10);
        translateAnim.setInterpolator(linearInterp);

        particlePositions[i] = new int[] { random.nextInt(bgWidth),
                                      -currentParticle.getIntrinsicHeight() };
        particleItems.add(new AnimatedDrawable(currentParticle, translateAnim));
        translateAnim.setStartOffset(random.nextInt(bgHeight * 20));
        translateAnim.startNow();
      }
    }

  }

  /**
   * Replaces any earlier burst with 30 bubbles that rise once, with no repeat, over 2 to 5 times
   * bgHeight ms; called on an attack and on an unclaimed touch.
   */
  private void spawnBubbles() {
    bubbleItems.clear();
    bubblePositions = new int[bubbleCount][];

    for (int i = 0; i < bubbleCount; i++) {
      if (random.nextBoolean()) {
        currentParticle = particleDrawable1;
      } else {
        currentParticle = particleDrawable2;
      }
      Animation translateAnim = new TranslateAnimation(0, bgHeight / 10 - random
          .nextInt(bgHeight / 5), bgHeight + currentParticle
          .getIntrinsicHeight(), 0);
      translateAnim.setDuration(bgHeight * 2 + random.nextInt(bgHeight * 3));
      translateAnim.setRepeatCount(0);
      translateAnim.initialize(10, 10, 10, 10);
      translateAnim.setInterpolator(linearInterp);

      bubblePositions[i] = new int[] { random.nextInt(bgWidth),
                                      -currentParticle.getIntrinsicHeight() };
      bubbleItems.add(new AnimatedDrawable(currentParticle, translateAnim));
      translateAnim.setStartOffset(random.nextInt(bgHeight));
      translateAnim.startNow();
    }
  }

  @Override
  public void setActive(boolean activate) {
    active = activate;

    if (active) {
      // The skin package is probed again each time the wallpaper becomes visible.
      loadSkinResources();

      sound.setVibrationEnabled(true);
      if (soundEnabled) {
        sound.setSoundOn(true);
        sound.play(BUBBLE_SOUND, -1, true);
      }
    } else {
      // On deactivation sound is turned off and any running vibration is cancelled before
      // vibration is disabled.
      sound.setSoundOn(false);
      if (sound.getVibrator() != null) {
        sound.getVibrator().cancel();
      }
      sound.setVibrationEnabled(false);
    }
  }

  private void loadSkinResources() {
    // christmasMode is cleared and recomputed below; oldMode is kept to detect a change that needs
    // a rebuild.
    boolean wasInstalled = christmasInstalled;
    boolean oldMode = christmasMode;
    christmasMode = false;

    christmasInstalled = true;

    try {
      context.getPackageManager().getPackageInfo(CHRISTMAS_SKIN,
                             PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e1) {
      christmasInstalled = false;
    }

    // Skin resources are loaded only when the package goes from absent to present, so later calls
    // reuse the loaded drawables.
    if (!wasInstalled && christmasInstalled) {
      Resources res = null;
      try {
        res = context.getPackageManager().getResourcesForApplication(CHRISTMAS_SKIN);
      } catch (Exception e) {
        // Marking it absent lets the next call try loading again.
        christmasInstalled = false;
      }
      if (res != null) {
        int particle1 = res.getIdentifier("particle1", "drawable", CHRISTMAS_SKIN);
        if (particle1 > 0) {
          christmasParticle1 = res.getDrawable(particle1);
          christmasParticle1.setBounds(0, 0, christmasParticle1.getIntrinsicWidth(),
                                       christmasParticle1.getIntrinsicHeight());
          // Assumes the second particle's ID directly follows particle1; the clownfish, shark and
          // background frames likewise assume consecutive IDs.
          christmasParticle2 = res.getDrawable(particle1 + 1);
          christmasParticle2.setBounds(0, 0, christmasParticle2.getIntrinsicWidth(),
                                       christmasParticle2.getIntrinsicHeight());
        }

        int clownfish0 = res.getIdentifier("clownfish0", "drawable", CHRISTMAS_SKIN);
        if (clownfish0 > 0) {
          for (int i = 0; i < clownfishFrames.length; i++) {
            clownfishFrames[i] = res.getDrawable(clownfish0 + i);
            clownfishFrames[i].setBounds(0, 0, clownfishFrames[i].getIntrinsicWidth(),
                                       clownfishFrames[i].getIntrinsicHeight());
          }
        }

        int frame0 = res.getIdentifier("xmasshark0", "drawable", CHRISTMAS_SKIN);
        if (frame0 > 0) {
          for (int i = 0; i < 12; i++) {
            christmasSharkFrames[i] = res.getDrawable(frame0 + i);
            christmasSharkFrames[i].setBounds(0, 0, christmasSharkFrames[i].getIntrinsicWidth() * 3 / 2, christmasSharkFrames[i].getIntrinsicHeight() * 3 / 2);
          }
          // attack
          christmasSharkFrames[FRAMES - 1] = christmasSharkFrames[9];
          christmasSharkFrames[FRAMES - 2] = christmasSharkFrames[10];
          christmasSharkFrames[FRAMES - 3] = christmasSharkFrames[11];
          christmasSharkFrames[FRAMES - 4] = christmasSharkFrames[10];
          christmasSharkFrames[FRAMES - 5] = christmasSharkFrames[9];
          christmasSharkFrames[FRAMES - 6] = christmasSharkFrames[8];
          // Same slot aliasing as for sharkFrames in init, with the same order requirement.
          for (int i = 1; i <= FRAMES - 14; i++) {
            christmasSharkFrames[FRAMES - 6 - i] = christmasSharkFrames[i];
          }
        }

        int christmas0 = res.getIdentifier("xmasback0", "drawable", CHRISTMAS_SKIN);
        BitmapFactory.Options options;
        if (christmas0 > 0) {
          options = new BitmapFactory.Options();
          // RGB_565 halves memory per pixel compared with ARGB_8888 and has no alpha.
          options.inPreferredConfig = Bitmap.Config.RGB_565;

          for (int i = 0; i < NUM_FRAMES; i++) {
            christmasBackgroundFrames[i] = BitmapFactory.decodeResource(res, christmas0 + i, options);
          }
        }
      }
    }

    if (christmasInstalled && (redirected || skinPreferred)) {
      christmasMode = true;
    }
    // Rebuilds only on a mode change, and not when a resize is already rebuilding; initPending
    // makes advanceImage skip frames meanwhile.
    if (oldMode != christmasMode && !initPending) {
      initPending = true;
      onUpdate();
      initPending = false;
    }
  }

  @Override
  public void onSizeChanged(int w, int h) {
    // Held true until the end so advanceImage does not draw with half-built buffers.
    initPending = true;

    screenWidth = w;
    screenHeight = h;

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.RGB_565;

    // Loading background for first time, or changed.
    if (backgroundRes < 0) {
      backgroundRes = R.drawable.background0;
    }
    if (backgroundRes != lastBackgroundRes || backgroundFrames[0] == null) {
      lastBackgroundRes = backgroundRes;
      for (int i = 0; i < NUM_FRAMES; i++) {
        backgroundFrames[i] = BitmapFactory.decodeResource(context.getResources(), backgroundRes + i, options);
      }
    }

    // 5 * h / 4 is integer arithmetic; with h 800 and a frame height of 500 scale is 1000 / 500 =
    // 2.0, while a frame taller than 5h/4 is clamped to scale 1.
    float scale = 5 * h / 4 / (backgroundFrames[0].getHeight() * 1.0f);
    scale = (scale < 1.0f) ? 1.0f : scale;
    bgWidth = (int) (backgroundFrames[0].getWidth() * scale);
    bgHeight = (int) (backgroundFrames[0].getHeight() * scale);
    // Centres the background; a width of 640 on a 480 screen gives scrollX -80.
    scrollX = (w - bgWidth) / 2;
    scrollY = 0;
    onUpdate();
    // The third argument is an integer, so 1280 / 360 gives 3.
    RippleMesh.setup(w, h, Math.max(w, h) / 360);
    // The back buffer matches the background config, RGB_565 here.
    backBuffer = Bitmap.createBitmap(w, h, backgroundFrames[0].getConfig());
    backCanvas = new Canvas(backBuffer);
    System.gc();

    initPending = false;
  }

  @Override
  public void onTouch(MotionEvent e, boolean preview) {
    // Each press disturbs the ripple, then is tested against the HUD sprites in order; the first
    // hit claims it.
    if (e.getAction() == MotionEvent.ACTION_DOWN) {
      touching = true;
      RippleMesh.disturb((int) e.getX(), (int) e.getY());
      boolean consumed = false;

      if (!preview) {
        if (leftFoodIcon.contains((int) e.getX(), (int) e.getY())) {
          sound.play(BUTTON_SOUND, 0, false);
          consumed = true;
          // Caps food bubbles at 20 across both sides; a tap at the cap still plays the sound and
          // is claimed.
          if (leftBubbles.getFishCount() + rightBubbles.getFishCount() < 20) {
            leftBubbles.spawn(scrollX, scrollY);
          }
        } else if (rightFoodIcon.contains((int) e.getX(), (int) e.getY())) {
          sound.play(BUTTON_SOUND, 0, false);
          consumed = true;
          if (leftBubbles.getFishCount() + rightBubbles.getFishCount() < 20) {
            rightBubbles.spawn(scrollX, scrollY);
          }
        } else if (foodIcon.contains((int) e.getX(), (int) e.getY())) {
          consumed = true;
        } else if (lifeIcon.contains((int) e.getX(), (int) e.getY())) {
          consumed = true;
        } else if (nextButton.contains((int) e.getX(), (int) e.getY())) {
          sound.play(BUTTON_SOUND, 0, false);
          consumed = true;
          if (!christmasMode) {
            // Cycles four backgrounds in a fixed loop; any other value is left unchanged.
            if (backgroundRes == R.drawable.background0) {
              backgroundRes = R.drawable.lbackground0;
            } else if (backgroundRes == R.drawable.lbackground0) {
              backgroundRes = R.drawable.ocean0;
            } else if (backgroundRes == R.drawable.ocean0) {
              backgroundRes = R.drawable.oldbackground0;
            } else if (backgroundRes == R.drawable.oldbackground0) {
              backgroundRes = R.drawable.background0;
            }
  
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(currentBackgroundKey, backgroundRes);
            edit.commit();
    
            // Rebuilds at once with the new frames; if a preference listener fires for this write
            // it finds backgroundRes already equal and does not rebuild again.
            onSizeChanged(screenWidth, screenHeight);
          }
        } else if (manualButton.contains((int) e.getX(), (int) e.getY())
            || autoButton.contains((int) e.getX(), (int) e.getY())) {
          autoSlide = !autoSlide;
          sound.play(BUTTON_SOUND, 0, false);
          consumed = true;
  
          SharedPreferences.Editor edit = prefs.edit();
          edit.putBoolean(autoSlideKey, autoSlide);
          edit.commit();
        } else if (skinButton.contains((int) e.getX(), (int) e.getY()) || iconButton.contains((int) e.getX(), (int) e
            .getY())) {
          consumed = true;
          // Only flips and stores the preference; christmasMode changes the next time
          // loadSkinResources runs, from setActive or onSharedPreferenceChanged.
          if (christmasMode) {
            skinPreferred = false;
          } else {
            skinPreferred = true;
          }
  
          SharedPreferences.Editor edit = prefs.edit();
          edit.putBoolean(SKIN_PREFERRED, skinPreferred);
          edit.commit();
  
          if (!christmasInstalled) {
            MainActivity.openMarket(context, "details?id="
                + CHRISTMAS_SKIN);
          }
        }
      } else {
        if (foodIcon.contains((int) e.getX(), (int) e.getY())) {
          consumed = true;
        } else if (lifeIcon.contains((int) e.getX(), (int) e.getY())) {
          consumed = true;
        }
        // In preview, tapping either bar opens MainActivity. FLAG_ACTIVITY_NEW_TASK lets it
        // start from a non-Activity context.
        if (consumed) {
          Intent i = new Intent(context, MainActivity.class);
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(i);
        }
      }

      // A press no sprite claimed sends the shark to the touch point at slot FRAMES - 10, adds 4
      // energy and starts a bubble burst.
      if (!consumed) {
        spawnBubbles();

        stats.setEnergy(stats.getEnergy() + 4);

        world.getFirstShark().setLaunched(true);
        world.getFirstShark().setFrame(FRAMES - 10);
        world.getFirstShark().centerAt(e.getX(), e.getY(),
                                       sharkFrames[0].getBounds().width(),
                                       sharkFrames[0].getBounds().height());
      }
    }

    if (e.getAction() == MotionEvent.ACTION_MOVE) {
      RippleMesh.disturb((int) e.getX(), (int) e.getY());

      if (touching) {
        // Drag moves follow the finger by the distance since the last event; scrollY is clamped to
        // half the extra height, so bgHeight 1000 on an 800 screen allows plus or minus 100.
        scrollY -= (lastTouchY - e.getY());
        if (Math.abs(scrollY) > (bgHeight - screenHeight) / 2) {
          scrollY = (int) (Math.signum(scrollY) * (bgHeight - screenHeight) / 2f);
        }

        // Horizontal drag works only in manual mode, since auto slide would move scrollX anyway.
        if (!autoSlide) {
          scrollX -= (lastTouchX - e.getX());
          if (scrollX > 0) {
            scrollX = 0;
          } else if (scrollX <= screenWidth - bgWidth) {
            scrollX = screenWidth - bgWidth;
          }
        }
      }
    }

    if (e.getAction() == MotionEvent.ACTION_UP) {
      touching = false;
    }
    // Stored on every event so the next move measures from this point.
    lastTouchY = e.getY();
    lastTouchX = e.getX();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences p, String key) {
    if (stats == null) {
      stats = new SharkStats();
    }
    stats.load(p);

    autoSlide = p.getBoolean(autoSlideKey, true);

    int newBackgroundRes = p.getInt(currentBackgroundKey, R.drawable.background0);

    // Before the first onSizeChanged backgroundRes is -1, so the value is only stored and the
    // first resize decodes it instead of background0.
    if (backgroundRes >= 0 && newBackgroundRes != backgroundRes) {
      backgroundRes = newBackgroundRes;
      onSizeChanged(screenWidth, screenHeight);
    }
    backgroundRes = newBackgroundRes;
    redirected = p.getBoolean("redirected", false);
    skinPreferred = p.getBoolean(SKIN_PREFERRED, false);
    // Runs after redirected and skinPreferred are updated, so christmasMode reflects the new
    // values and may trigger a rebuild.
    loadSkinResources();

    super.onSharedPreferenceChanged(p, key);
  }
}
