/*
 * Adapts Glide's resource-based Transformation to a plain drawable-to-drawable function.
 * Subclasses implement the three-argument transform, and the four-argument override wraps its
 * result back into a Resource.
 */
package cz.dorvezo.libsoftphone.glide.transformations

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.drawable.DrawableResource

/**
 * A Glide transformation of a [Drawable] result: subclasses return the drawable to show in place
 * of the given one.
 */
abstract class DrawableTransformation : Transformation<Drawable> {

    abstract fun transform(toTransform: Drawable, outWidth: Int, outHeight: Int): Drawable

    override fun transform(
        context: Context,
        resource: Resource<Drawable>,
        outWidth: Int,
        outHeight: Int
    ): Resource<Drawable> {
        val original = resource.get()
        val transformed = transform(original, outWidth, outHeight)
        // When the subclass hands back the same instance, as mutate may do, there is nothing to
        // wrap, so the original resource is returned as is.
        if (transformed === original) {
            return resource
        }
        // The wrapper reports the original resource's size and recycles the original when Glide
        // releases it, so memory accounting and cleanup stay with the source.
        return object : DrawableResource<Drawable>(transformed) {
            override fun getResourceClass(): Class<Drawable> = Drawable::class.java

            override fun getSize(): Int = resource.size

            override fun recycle() = resource.recycle()
        }
    }
}
