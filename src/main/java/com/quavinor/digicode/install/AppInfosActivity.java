/*
 * Builds an information screen whose views each hand off to something else. The toolbar's back
 * arrow closes the screen with a slide-out animation. The phone and email rows pass dial or send
 * intents to the system, the two web rows open URLs taken from Constants, and a button opens
 * TutoActivity. All listeners are wired once in onCreate, and every optional view is null-checked
 * so a layout without it is simply skipped. The installed package's version name and code are
 * written into a version label.
 */
package com.quavinor.digicode.install;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class AppInfosActivity extends AppCompatActivity {

    private final String LOG_TAG = AppInfosActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_infos);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar below depends on the toolbar having just been installed as the
        // action bar.
        toolbar.setNavigationIcon(R.drawable.logo_header_back);
        // hide title in toolbar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppInfosActivity.this.finish();
                // Passing 0 as the enter animation leaves the screen underneath still while this
                // one slides out to the right.
                overridePendingTransition(0, R.anim.right_slide_out);
            }
        });

        // One listener shared by the phone text and its icon. ACTION_DIAL only opens the dialer
        // with the number filled in and places no call by itself. The "tel:" prefix turns the
        // resource string into a dialable URI, so 0123 becomes tel:0123.
        View.OnClickListener callPhoneNumber = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String PhoneNumber= "tel:" + getResources().getString(R.string.infos_tel);
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                phoneIntent.setData(Uri.parse(PhoneNumber));
                startActivity(phoneIntent);
            }
        };

        TextView callText = (TextView) findViewById(R.id.tvTelephone);
        if(callText != null) {
            callText.setOnClickListener(callPhoneNumber);
        }
        ImageButton callButton = (ImageButton) findViewById(R.id.ibTelephone);
        if (callButton != null) {
            callButton.setOnClickListener(callPhoneNumber);
        }

        // Shared by the email text and its icon. The message/rfc822 type narrows the targets to
        // mail apps and the chooser lets the user pick one. Only the recipient is filled in, with
        // no subject or body.
        View.OnClickListener callSendEmail = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL  , new String[]{getResources().getString(R.string.infos_email)});
                startActivity(Intent.createChooser(i, "Send Email"));
            }
        };

        TextView EmailText = (TextView) findViewById(R.id.tvEmail);
        if (EmailText != null) {
            EmailText.setOnClickListener(callSendEmail);
        }
        ImageButton emailButton = (ImageButton) findViewById(R.id.ibEmail);
        if (emailButton != null) {
            emailButton.setOnClickListener(callSendEmail);
        }

        TextView webText = (TextView)findViewById(R.id.tvWww1);
        if (webText != null) {
            webText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each web row opens its own URL constant in whatever app handles ACTION_VIEW
                    // for it.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.CDVI_WEBSITE1));
                    startActivity(i);
                    }
            });
        }
        webText = (TextView)findViewById(R.id.tvWww2);
        if (webText != null) {
            webText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.CDVI_WEBSITE2));
                    startActivity(i);
                    }
            });
        }

        Button quickstart = (Button) findViewById(R.id.btQuickStart);
        if(quickstart != null){
            quickstart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The two animation resources given just after startActivity are the enter and
                    // exit animations for the move to the tutorial.
                    Intent i = new Intent(AppInfosActivity.this,TutoActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
                }
            });
        }

        // The label reads "v", the version name, "b", then the version code, so name 1.2 with code
        // 7 gives "v 1.2b7". A failed package lookup is swallowed, and the label keeps its layout
        // text.
        TextView tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
        try {
            if (tvAppVersion != null) {
                PackageInfo infosApp = getPackageManager().getPackageInfo(getPackageName(), 0);
                int versionCode = infosApp.versionCode;
                tvAppVersion.setText("v " + infosApp.versionName + "b" + versionCode);
            }
        } catch (Exception e) {
        }
    }
}
