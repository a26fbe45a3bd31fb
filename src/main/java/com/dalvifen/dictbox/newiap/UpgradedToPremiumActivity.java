package com.dalvifen.dictbox.newiap;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import billing.PurchaseStore;

/**
 * The premium upgrade page: shows the offer and, on "Upgrade", asks the store for the purchase.
 * The screen closes only when the store reports the purchase; otherwise it says so and stays.
 */
public class UpgradedToPremiumActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView offer = new TextView(this);
        offer.setGravity(Gravity.CENTER);
        offer.setText("Premium: no ads, cloud backup of your word lists.");
        root.addView(offer);
        Button upgrade = new Button(this);
        upgrade.setText("Upgrade");
        upgrade.setOnClickListener(v -> purchase());
        root.addView(upgrade);
        setContentView(root);
    }

    private void purchase() {
        PurchaseStore.getInstance().refresh();
        if (PurchaseStore.getInstance().isPremium()) {
            // open screens drop their ads at once (MainActivity/BookmarkActivity "REMOVE_ADS")
            org.greenrobot.eventbus.EventBus.getDefault().post(new com.dalvifen.dictbox.model.ItemInfo("REMOVE_ADS"));
            finish();
        } else {
            Toast.makeText(this, "The purchase was not completed.", Toast.LENGTH_SHORT).show();
        }
    }
}
