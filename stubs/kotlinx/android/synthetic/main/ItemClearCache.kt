/*
 * Stand-in for the view accessors that the retired kotlin-android-extensions plugin generated for
 * layout item_clear_cache (the plugin exists in no current Kotlin compiler).
 */
package kotlinx.android.synthetic.main.item_clear_cache.view

import android.view.View
import android.widget.TextView
import com.zenvevo.AVTMobile.R

val View.label: TextView get() = findViewById<TextView>(R.id.label)
val View.text_size: TextView get() = findViewById<TextView>(R.id.text_size)
val View.progress_bar: View get() = findViewById<View>(R.id.progress_bar)
val View.image_checked: View get() = findViewById<View>(R.id.image_checked)
