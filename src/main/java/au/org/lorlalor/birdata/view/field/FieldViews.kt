/*
 * Chooses and binds the view for a field, and shows a field's help. forField matches the field's
 * runtime type against the branches in order. A field that fits several branches gets the first
 * one, so the specific program and custom types are listed before the general ones. Some branches
 * also pick a variant from the field's input style or options. The chosen view then receives the
 * field through setFieldSafe, so callers get a view that is ready to use. showFieldHelp picks one
 * help source per field.
 */
package au.org.lorlalor.birdata.view.field

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View

import androidx.appcompat.app.AlertDialog

import au.org.lorlalor.birdata.extensions.biby.BibyProgram
import au.org.lorlalor.birdata.extensions.powl.PowlProgram
import au.org.lorlalor.birdata.model.field.BooleanField
import au.org.lorlalor.birdata.model.field.CompoundField
import au.org.lorlalor.birdata.model.field.DecimalField
import au.org.lorlalor.birdata.model.field.DurationField
import au.org.lorlalor.birdata.model.field.Field
import au.org.lorlalor.birdata.model.field.IntegerField
import au.org.lorlalor.birdata.model.field.LocalDateField
import au.org.lorlalor.birdata.model.field.LocalTimeField
import au.org.lorlalor.birdata.model.field.MediaField
import au.org.lorlalor.birdata.model.field.MultiOptionField
import au.org.lorlalor.birdata.model.field.MultiTextField
import au.org.lorlalor.birdata.model.field.OptionField
import au.org.lorlalor.birdata.model.field.SpeciesField
import au.org.lorlalor.birdata.model.field.TextField
import au.org.lorlalor.birdata.model.field.custom.CountField
import au.org.lorlalor.birdata.model.field.custom.SurveyPointAccuracyField
import au.org.lorlalor.birdata.util.L
import au.org.lorlalor.birdata.util.ViewUtil
import au.org.lorlalor.birdata.view.StaticContentView
import au.org.lorlalor.birdata.view.field.custom.CountFieldView
import au.org.lorlalor.birdata.view.field.custom.SurveyPointAccuracyFieldView

object FieldViews {

    /**
     * Returns null and logs a warning for a field type with no branch; any view returned already
     * has the field set.
     */
    fun forField(f: Field<*>, ctx: Context): FieldView<*>? {
        return when (f) {
            is CountField -> CountFieldView(ctx)
            is PowlProgram.TerritoryField -> PowlProgram.TerritoryFieldView(ctx)
            is BooleanField -> when (f.inputStyle) {
                BooleanField.InputStyle.SWITCH -> SwitchFieldView(ctx)
                else -> ToggleFieldView(ctx)
            }
            is TextField -> when {
                // Options are checked before style, so a LONG text field that has options gets the
                // options view.
                f.options != null -> TextFieldWithOptionsView(ctx)
                f.style == TextField.Style.LONG -> LongTextFieldView(ctx)
                else -> TextFieldView(ctx)
            }
            is MultiTextField -> MultiTextFieldView(ctx)
            is OptionField -> OptionFieldView(ctx, f.inputStyle)
            is MultiOptionField -> MultiOptionFieldView(ctx, f.inputStyle)
            is IntegerField -> when (f.inputStyle) {
                // Only PICKER gives the picker view; every other style, including null, gives the
                // plain text entry view.
                IntegerField.InputStyle.PICKER -> IntegerPickerFieldView(ctx)
                else -> IntegerFieldView(ctx)
            }
            is DecimalField -> DecimalFieldView(ctx)
            is SpeciesField -> SpeciesFieldView(ctx)
            is CompoundField -> when (f) {
                is BibyProgram.SiteConditionField -> BibyProgram.SiteConditionFieldView(ctx)
                else -> CompoundFieldView(ctx)
            }
            is LocalDateField -> LocalDateFieldView(ctx)
            is LocalTimeField -> LocalTimeFieldView(ctx)
            is DurationField -> DurationFieldView(ctx)
            is SurveyPointAccuracyField -> SurveyPointAccuracyFieldView(ctx)
            is MediaField -> MediaFieldView(ctx)
            else -> {
                L.warn("No view for field: $f")
                null
            }
        }?.apply {
            // setFieldSafe repeats the class check; for example, a DecimalField reaches
            // DecimalFieldView, whose fieldClass matches, so the field is set and no warning is
            // logged.
            setFieldSafe(f)
        }
    }
}

/**
 * helpFile is tried first and pushes the local page "help/<name>" onto the root view's stack; then
 * helpText shows a dialog; then helpURL opens a view intent. onDismissListener is attached only to
 * the text dialog, so it is not called for the other two sources or when the field has no help.
 */
fun showFieldHelp(field: Field<*>, fieldView: View, context: Context, onDismissListener: DialogInterface.OnDismissListener?) {
    field.helpFile?.let { fileName ->
        ViewUtil.root(fieldView).push(StaticContentView.localHTMLContentView(context, "help/$fileName", "Help"), true)
    } ?: field.helpText?.let { text ->
        AlertDialog.Builder(context)
                .setTitle("Help")
                .setMessage(text)
                .setPositiveButton("OK", null)
                .setOnDismissListener(onDismissListener)
                .show()
    } ?: field.helpURL?.let { url ->
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())))
    }
}
