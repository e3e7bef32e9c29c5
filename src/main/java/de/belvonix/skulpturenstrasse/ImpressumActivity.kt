/*
 * Shows HTML text from intent extras on a screen with a toolbar. The "content" extra fills the
 * main text view, "content2" fills a second view and "title" sets the toolbar title. The up arrow
 * acts as back.
 */
package de.belvonix.skulpturenstrasse

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class ImpressumActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_impressum)
        setSupportActionBar(findViewById<Toolbar>(de.bratanex.kunstfuehrer.R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Without "content", neither text view is set and "content2" is ignored even when present.
        if(intent.hasExtra("content")){
            // From API 24 (N) the fromHtml overload that takes a flag is used, and older versions
            // call the deprecated one-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.impressum_content).text = Html.fromHtml(intent.getStringExtra("content") as String, Html.FROM_HTML_MODE_LEGACY)
                if(intent.hasExtra("content2"))
                    findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.impressum_content_sec).text = Html.fromHtml(intent.getStringExtra("content2") as String, Html.FROM_HTML_MODE_LEGACY)
            }else {
                @Suppress("DEPRECATION")
                findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.impressum_content).text = Html.fromHtml(intent.getStringExtra("content") as String)
                if(intent.hasExtra("content2"))
                    @Suppress("DEPRECATION")
                    findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.impressum_content_sec).text = Html.fromHtml(intent.getStringExtra("content2") as String)
            }
            // Makes links clickable only in the main text view; the second view does not get this.
            findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.impressum_content).movementMethod = LinkMovementMethod.getInstance()
        }
        // Clears the activity title so that only the toolbar_title view shows a title.
        setTitle("")
        if(intent.hasExtra("title")) findViewById<TextView>(de.bratanex.kunstfuehrer.R.id.toolbar_title).text = intent.getStringExtra("title")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home id comes from the up arrow enabled above, and pressing it behaves like the back
        // key.
        if(item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
