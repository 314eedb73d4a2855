/*
 * Binds the settings screen, a RelativeLayout whose scrolling content holds the settings entries,
 * logos and a title. The inflate overloads build the tree and hand its root to bind. bind looks up
 * the fourteen required children one by one and returns an immutable holder, or throws a
 * NullPointerException naming the first id it could not find. Callers read and configure each
 * entry through the public final fields.
 */
package au.org.lorlalor.birdata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import au.org.lorlalor.birdata.R;
import au.org.lorlalor.birdata.view.SettingsItem;
import au.org.lorlalor.birdata.view.SettingsToggleItem;

public final class SettingsBinding implements ViewBinding {
  /**
   * Typed RelativeLayout to match the cast in bind; getRoot returns it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SettingsItem aboutBirdata;

  @NonNull
  public final SettingsItem aboutThisApp;

  @NonNull
  public final SettingsItem acknowledgements;

  /**
   * Of the fourteen views, this is the only SettingsToggleItem. Seven are SettingsItem, while
   * deleteAccount and logout are plain LinearLayouts and expose no item API.
   */
  @NonNull
  public final SettingsToggleItem adjustBrightness;

  @NonNull
  public final LinearLayout deleteAccount;

  @NonNull
  public final LinearLayout logout;

  /**
   * Here main is a ScrollView, while other layouts use the same id for a SectionView; the field
   * type follows this layout only.
   */
  @NonNull
  public final ScrollView main;

  @NonNull
  public final SettingsItem pendingSurveyCount;

  /**
   * Both logo ImageViews are required like every other field, so taking either out of the layout
   * makes bind throw.
   */
  @NonNull
  public final ImageView renlevanLogo;

  @NonNull
  public final SettingsItem privacyPolicy;

  @NonNull
  public final SettingsItem shareDiagnosticReport;

  @NonNull
  public final TextView title;

  @NonNull
  public final SettingsItem version;

  @NonNull
  public final ImageView wildlifeLinkLogo;

  /**
   * Takes all fourteen resolved views. Argument order must match the call in bind, because
   * neighbouring parameters such as aboutBirdata, aboutThisApp and acknowledgements share a type
   * and a swap would compile silently.
   */
  private SettingsBinding(@NonNull RelativeLayout rootView, @NonNull SettingsItem aboutBirdata,
      @NonNull SettingsItem aboutThisApp, @NonNull SettingsItem acknowledgements,
      @NonNull SettingsToggleItem adjustBrightness, @NonNull LinearLayout deleteAccount,
      @NonNull LinearLayout logout, @NonNull ScrollView main,
      @NonNull SettingsItem pendingSurveyCount, @NonNull ImageView renlevanLogo,
      @NonNull SettingsItem privacyPolicy, @NonNull SettingsItem shareDiagnosticReport,
      @NonNull TextView title, @NonNull SettingsItem version, @NonNull ImageView wildlifeLinkLogo) {
    this.rootView = rootView;
    this.aboutBirdata = aboutBirdata;
    this.aboutThisApp = aboutThisApp;
    this.acknowledgements = acknowledgements;
    this.adjustBrightness = adjustBrightness;
    this.deleteAccount = deleteAccount;
    this.logout = logout;
    this.main = main;
    this.pendingSurveyCount = pendingSurveyCount;
    this.renlevanLogo = renlevanLogo;
    this.privacyPolicy = privacyPolicy;
    this.shareDiagnosticReport = shareDiagnosticReport;
    this.title = title;
    this.version = version;
    this.wildlifeLinkLogo = wildlifeLinkLogo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes are not turned into layout
    // parameters and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the inflater returns the settings root; the explicit addView below
    // does any attaching.
    View root = inflater.inflate(R.layout.settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves the fourteen ids in the fixed order below, and the first that is missing ends the
   * search.
   */
  @NonNull
  public static SettingsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is set before each lookup so that, after a break, it identifies the missing view; if
      // only version is absent, the thirteen earlier lookups pass and id is R.id.version at the
      // throw.
      id = R.id.about_birdata;
      SettingsItem aboutBirdata = ViewBindings.findChildViewById(rootView, id);
      if (aboutBirdata == null) {
        break missingId;
      }

      id = R.id.about_this_app;
      SettingsItem aboutThisApp = ViewBindings.findChildViewById(rootView, id);
      if (aboutThisApp == null) {
        break missingId;
      }

      id = R.id.acknowledgements;
      SettingsItem acknowledgements = ViewBindings.findChildViewById(rootView, id);
      if (acknowledgements == null) {
        break missingId;
      }

      id = R.id.adjust_brightness;
      SettingsToggleItem adjustBrightness = ViewBindings.findChildViewById(rootView, id);
      if (adjustBrightness == null) {
        break missingId;
      }

      id = R.id.delete_account;
      LinearLayout deleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (deleteAccount == null) {
        break missingId;
      }

      id = R.id.logout;
      LinearLayout logout = ViewBindings.findChildViewById(rootView, id);
      if (logout == null) {
        break missingId;
      }

      id = R.id.main;
      ScrollView main = ViewBindings.findChildViewById(rootView, id);
      if (main == null) {
        break missingId;
      }

      id = R.id.pending_survey_count;
      SettingsItem pendingSurveyCount = ViewBindings.findChildViewById(rootView, id);
      if (pendingSurveyCount == null) {
        break missingId;
      }

      id = R.id.renlevan_logo;
      ImageView renlevanLogo = ViewBindings.findChildViewById(rootView, id);
      if (renlevanLogo == null) {
        break missingId;
      }

      id = R.id.privacy_policy;
      SettingsItem privacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicy == null) {
        break missingId;
      }

      id = R.id.share_diagnostic_report;
      SettingsItem shareDiagnosticReport = ViewBindings.findChildViewById(rootView, id);
      if (shareDiagnosticReport == null) {
        break missingId;
      }

      // title is also an id in other layouts; the lookup is limited to rootView's hierarchy, so
      // only this layout's title can match.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.version;
      SettingsItem version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      id = R.id.wildlife_link_logo;
      ImageView wildlifeLinkLogo = ViewBindings.findChildViewById(rootView, id);
      if (wildlifeLinkLogo == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded; a root that is not a RelativeLayout throws
      // ClassCastException here.
      return new SettingsBinding((RelativeLayout) rootView, aboutBirdata, aboutThisApp,
          acknowledgements, adjustBrightness, deleteAccount, logout, main, pendingSurveyCount,
          renlevanLogo, privacyPolicy, shareDiagnosticReport, title, version, wildlifeLinkLogo);
    }
    // getResourceName turns the failing id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
