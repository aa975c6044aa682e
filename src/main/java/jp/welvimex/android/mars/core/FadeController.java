/*
 * Runs a timed fade between pages, started by a fling or by a direct startFade call, and reports
 * its course to a FadeEventListener. startFade records direction, start time and duration once the
 * listener agrees; updateProgress, called repeatedly, turns elapsed time into progress in 0..1 and
 * calls onFadeUpdate, and once the time is up it calls reset, which fires onFadeEnd and clears the
 * state. direction, startTime and duration also serve as the idle markers that isFading checks.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FadeController {
    
    /**
     * Inner class so a fling can call the outer startFade; it consumes every fling but acts only
     * on fast ones.
     */
    public class FadeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        
        public final @NonNull GestureDetector detector;
        
        public final int maxFlingVelocity;
        
        public FadeGestureDetector(@NonNull Context context) {
            
            this.detector = new GestureDetector(context, this);
            this.maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        }
        
        @Override
        public boolean onFling(
            MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            
            float absVelocityX = Math.abs(velocityX);
            float absVelocityY = Math.abs(velocityY);
            // Flings under a tenth of the platform's maximum fling velocity are ignored: with a
            // maximum of 8000 px/s, anything below 800 px/s does nothing.
            if (Math.max(absVelocityX, absVelocityY) / this.maxFlingVelocity < 0.1) {
                
                return true;
            }
            
            PhysicalDirection direction;
            // The faster axis decides, and a tie takes the vertical branch. The direction is
            // opposite to the finger's motion: moving right (velocityX > 0) gives LEFT, moving
            // down gives UP.
            if (absVelocityX > absVelocityY) {
                
                if (velocityX > 0) {
                    
                    direction = PhysicalDirection.LEFT;
                    
                } else {
                    
                    direction = PhysicalDirection.RIGHT;
                }
                
            } else {
                
                if (velocityY > 0) {
                    
                    direction = PhysicalDirection.UP;
                    
                } else {
                    
                    direction = PhysicalDirection.DOWN;
                }
            }
            
            // Fling fades last 250 ms; a refused start is ignored.
            startFade(direction, 250, FadeTriggerType.FLING);
            
            return true;
        }
    }
    
    public enum FadeTriggerType {
        
        API,
        
        FLING;
    }
    
    public interface FadeEventListener {
        
        void onFadeStart(@NonNull PhysicalDirection direction);
        
        void onFadeUpdate();
        
        void onFadeEnd();
        
        boolean canStartFade(@NonNull PhysicalDirection direction, @NonNull FadeTriggerType triggerType);
    }
    
    public @Nullable GraphicsContext graphicsContext;
    
    public final @NonNull ViewerCore viewer;
    
    public int viewWidth;
    
    public int viewHeight;
    
    public final @NonNull TextureRenderer textureRenderer = new TextureRenderer();
    
    public final @NonNull GutterRenderer gutterRenderer = new GutterRenderer();
    
    public final @NonNull FadeEventListener listener;
    
    public final @NonNull FadeGestureDetector gestureDetector;
    
    /**
     * Non-null only while a fade is set up; reset clears it.
     */
    public @Nullable PhysicalDirection direction;
    
    /**
     * Zero means no fade has started.
     */
    public long startTime;
    
    public int duration;
    
    public float progress;
    
    public FadeController(
        @NonNull Context context, @NonNull ViewerCore viewerCore, @NonNull FadeEventListener listener) {
        
        super();
        
        this.viewer = viewerCore;
        this.listener = listener;
        this.gestureDetector = new FadeGestureDetector(context.getApplicationContext());
    }
    
    /**
     * Resets a finished fade once and returns false; otherwise sets progress to elapsed / duration
     * and notifies the listener. With duration 250 and 125 ms elapsed, progress is 0.5.
     */
    public boolean updateProgress() {
        
        if (!this.isFading()) {
            
            if (this.direction != null) {
                
                this.reset();
            }
            
            return false;
        }
        
        float progress = (float)(System.currentTimeMillis() - this.startTime) / this.duration;
        // The clamp holds progress at 1 if the duration has passed since the isFading check.
        if (progress > 1.0f) {
            
            progress = 1.0f;
        }
        
        this.progress = progress;
        
        this.listener.onFadeUpdate();
        
        return true;
    }
    
    /**
     * Draws both gutter sides for every rectangle of the texture; nothing happens without a
     * graphics context.
     */
    public final void drawGutters(@NonNull TextureContext textureContext) {
        
        if (this.graphicsContext == null) {
            
            return;
        }
        
        for (@NonNull Rect frontRect : textureContext.getRects()) {
            
            this.gutterRenderer.drawGutters(
                frontRect, textureContext.getHeight(), textureContext.getWidth(), true, true);
        }
    }
    
    /**
     * A fade is running only while direction, startTime and duration are all set and fewer than
     * duration milliseconds have passed.
     */
    public boolean isFading() {
        
        if (this.direction == null || this.startTime == 0 || this.duration == 0) {
            
            return false;
        }
        
        return System.currentTimeMillis() - this.startTime < this.duration;
    }
    
    public void reset() {
        
        // onFadeEnd fires only if a fade was set, so repeated resets notify once.
        if (this.direction != null) {
            
            this.listener.onFadeEnd();
        }
        
        this.direction = null;
        this.startTime = 0;
        this.duration = 0;
        this.progress = 0.0f;
        this.textureRenderer.alpha = 255;
    }
    
    /**
     * Starts a fade unless one is running or the listener refuses, and returns whether it started;
     * a duration below 1 throws IllegalArgumentException.
     */
    public final boolean startFade(
        @NonNull PhysicalDirection direction,
        @IntRange(from = 1) int duration,
        @NonNull FadeTriggerType triggerType) {
        
        if (duration < 1) {
            
            throw new IllegalArgumentException("duration=" + duration);
        }
        
        if (this.isFading() || !this.listener.canStartFade(direction, triggerType)) {
            
            return false;
        }
        
        this.direction = direction;
        this.startTime = System.currentTimeMillis();
        this.duration = duration;
        // updateProgress runs before onFadeStart, so the listener receives its first onFadeUpdate,
        // with progress near 0, ahead of onFadeStart.
        this.updateProgress();
        
        this.listener.onFadeStart(direction);
        
        return true;
    }
}
