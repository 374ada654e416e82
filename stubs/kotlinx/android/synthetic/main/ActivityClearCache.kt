/*
 * Stand-in for the view accessors that the retired kotlin-android-extensions plugin generated for
 * layout activity_clear_cache (the plugin exists in no current Kotlin compiler).
 */
package kotlinx.android.synthetic.main.activity_clear_cache

import android.app.Activity
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.zenvevo.AVTMobile.R

/**
 * These look the view up on every read, while the plugin's Activity accessors cached each view.
 */
val Activity.options: RecyclerView get() = findViewById<RecyclerView>(R.id.options)
val Activity.button_clear_cache: Button get() = findViewById<Button>(R.id.button_clear_cache)
val Activity.message_calculating: View get() = findViewById<View>(R.id.message_calculating)
