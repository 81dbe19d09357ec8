// Stand-in for Google Play services maps: a plain placeholder view that draws each marker's
// title and position on a solid background, in place of a rendered map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.MarkerOptions;

public class MapView extends FrameLayout {
    private final GoogleMap googleMap = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xC8, 0xE6, 0xC9));
        paint.setColor(Color.rgb(0x1B, 0x5E, 0x20));
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    /**
     * Empty here; the real MapView forwards this lifecycle call to the map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    /**
     * Calls back at once here, unlike the real MapView, which delivers the map later.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(googleMap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = paint.getTextSize() * 2;
        for (MarkerOptions marker : googleMap.markers) {
            canvas.drawText(marker.getTitle() + " " + marker.getPosition(), paint.getTextSize(), y, paint);
            y += paint.getTextSize() * 1.5f;
        }
    }
}
