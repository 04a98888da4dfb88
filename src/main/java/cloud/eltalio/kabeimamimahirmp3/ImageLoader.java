/*
 * Decodes a drawable resource into a bitmap and sets it on the given view; the class only offers
 * this one static call and cannot be instantiated.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Puts a drawable resource's image into an image view.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    static void loadImage(ImageView view, Resources resources, int drawableId) {
        view.setImageBitmap(BitmapFactory.decodeResource(resources, drawableId));
    }
}
