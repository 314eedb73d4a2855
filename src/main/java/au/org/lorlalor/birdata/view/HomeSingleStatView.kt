/*
 * Compound view that inflates the home_single_stat layout into itself and sets the text of a stat
 * value and a stat label, with the label optionally underlined across its whole text.
 */
package au.org.lorlalor.birdata.view

import android.content.Context
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import au.org.lorlalor.birdata.R
import au.org.lorlalor.birdata.databinding.HomeSingleStatBinding

class HomeSingleStatView : ConstraintLayout {
    lateinit var binding: HomeSingleStatBinding
    
    constructor(ctx: Context): super(ctx) {
        init()
    }
    
    constructor(ctx: Context, attrs: AttributeSet?): super(ctx, attrs) {
        init()
    }
    
    constructor(ctx: Context, attrs: AttributeSet?, defStyle: Int): super(ctx, attrs, defStyle) {
        init()
    }
    
    /**
     * Every constructor calls this; inflating has to come first, because bind looks up child views
     * that only exist once inflate has attached them to this layout.
     */
    fun init() {
        inflate(context, R.layout.home_single_stat, this)
        binding = HomeSingleStatBinding.bind(this)
    }
    
    fun setValueText(text: String?) {
        binding.statValue.text = text
    }
    
    fun setLabelText(text: String?, underlined: Boolean = false) {
        // A null label skips the span and just clears the text, and an empty label gets a span
        // from 0 to 0.
        if (underlined && text != null) {
            val ss = SpannableString(text)
            ss.setSpan(UnderlineSpan(), 0, text.length, 0)
            binding.statLabel.text = ss
        } else {
            binding.statLabel.text = text
        }
    }
}
