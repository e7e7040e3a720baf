// Stand-in for CameraX's PreviewView (androidx.camera:camera-view is not served): the view a
// camera preview shows in. This host has no camera, so it stays an empty frame. Only the members
// that the app calls.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * This provider has no members, unlike CameraX's, which supplies display surfaces.
     */
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
