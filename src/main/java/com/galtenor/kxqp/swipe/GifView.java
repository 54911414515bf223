/*
 * Decodes a raw resource into a Movie and redraws itself continuously, choosing the frame from the
 * time elapsed since the first draw.
 */
package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF from res/raw in a loop (the stars of the rating screens).
 */
public class GifView extends View {
    private Movie movie;
    private long movieStart;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws on a software canvas only.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int rawResId) {
        movie = Movie.decodeStream(getResources().openRawResource(rawResId));
        // Zero marks the movie as not yet started, so the new movie plays from its first frame at
        // the next draw.
        movieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // resolveSize uses the movie's pixel size unless the measure spec limits it.
            setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec),
                    resolveSize(movie.height(), heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // The first draw records the clock as the start time.
        if (movieStart == 0) {
            movieStart = now;
        }
        // A movie with no stored duration would make the modulo divide by zero, so 1000 ms is used
        // instead. At 2500 ms elapsed, that shows time 500.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));
        // The movie is centred: in a view 200 px wide, a movie 100 px wide is drawn at x 50.
        movie.draw(canvas, (getWidth() - movie.width()) / 2f, (getHeight() - movie.height()) / 2f);
        // Invalidating during onDraw schedules the next frame, which keeps the loop running.
        invalidate();
    }
}
