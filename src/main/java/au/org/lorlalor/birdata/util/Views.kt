package au.org.lorlalor.birdata.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import com.renlevan.bind.Computed
import com.renlevan.bind.Obs

/**
 * Hidden views are GONE, so they take no space.
 */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.setHidden(hidden: Boolean) {
    setVisible(!hidden)
}

/**
 * The activity this context belongs to, found by unwrapping ContextWrappers, or null if there is
 * none.
 */
val Context.activity: Activity?
    get() {
        var context: Context? = this
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }

@JvmName("computeWhileAttachedToThis")
fun View.computeWhileAttached(f: () -> Unit) {
    computeWhileAttached(this, f)
}

/**
 * Runs f whenever the view becomes attached to a window, and again whenever an Obs or Computed
 * that f read changes while the view stays attached. While detached f is not run and holds no
 * subscriptions.
 */
fun computeWhileAttached(view: View, f: () -> Unit) {
    val attached = Obs(view.isAttachedToWindow)
    val computed = object : Computed<Unit>() {
        override fun compute() {
            // Reading attached makes it a dependency, so attaching and detaching re-run this.
            if (attached.get()) f()
        }
    }
    // Computed is lazy: the first get runs compute and subscribes to what it read.
    computed.get()
    view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            attached.set(true)
        }

        override fun onViewDetachedFromWindow(v: View) {
            attached.set(false)
        }
    })
}
