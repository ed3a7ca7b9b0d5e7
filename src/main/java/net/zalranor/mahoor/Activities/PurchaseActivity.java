/*
 * Shows a purchase screen for one category, with its title, author, a list of payment options with
 * a live price, and a voucher field. The chosen option's index is kept in selectedMethod and the
 * voucher discount in discount. onSelect is the one place that combines them into the shown price,
 * so every change to either value is followed by an onSelect call. A voucher is checked against
 * the /payment/voucher endpoint, and an accepted code is kept in selectedVoucher and sent with the
 * purchase request. Submitting posts to the category purchase endpoint and opens the returned
 * payment_url in a browser.
 */
package net.zalranor.mahoor.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.io.IOException;
import java.util.HashMap;

import net.zalranor.mahoor.Adapters.PaymentOptionAdapter;
import net.zalranor.mahoor.DataModels.CategoryItemDataModel;
import net.zalranor.mahoor.DataModels.PurchaseDataModel;
import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.AppController;
import net.zalranor.mahoor.Utilities.Config;
import net.zalranor.mahoor.Utilities.CustomCallback;
import net.zalranor.mahoor.Utilities.DividerItemDecoration;
import net.zalranor.mahoor.Utilities.Tools;
import net.zalranor.mahoor.Utilities.WebService;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends AppActivity implements PaymentOptionAdapter.Listener, View.OnClickListener {

  /**
   * Intent extra keys shared by start, which writes them, and onCreate, which reads them back.
   */
  private static final String ARG_CATEGORY = "arg-category";
  private static final String ARG_AUTHOR = "arg-author";
  /**
   * Progress dialog shown while the purchase request runs; every response path of submitForm
   * dismisses it.
   */
  MaterialDialog progressMaterialDialog;
  MaterialDialog accessDeniedMaterialDialog;
  CategoryItemDataModel category;
  private TextView price;
  private RecyclerView recyclerView;
  private Button submit;
  private Button voucherSubmit;
  private EditText voucher;
  /**
   * Index into category.getPurchases() of the highlighted option; it also picks the purchase id
   * used in the submit URL.
   */
  private int selectedMethod;
  /**
   * Amount subtracted from the selected option's price; it is reset to 0.0 whenever a voucher is
   * rejected, expired or cannot be checked.
   */
  private Double discount = 0.0;
  /**
   * Voucher code last accepted by the server; submitForm sends it only when non-empty, so clearing
   * it to "" drops it from the purchase.
   */
  private String selectedVoucher;
  /**
   * The category travels as a Parcelable extra, since onCreate reads it back with
   * getParcelableExtra.
   */
  public static void start(Context context , CategoryItemDataModel category,String author) {
    Intent starter = new Intent(context, PurchaseActivity.class);
    starter.putExtra(ARG_CATEGORY, category);
    starter.putExtra(ARG_AUTHOR, author);
    context.startActivity(starter);
  }

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_purchase);
    findViewById(R.id.close).setOnClickListener(this);
    this.voucherSubmit = findViewById(R.id.submitVoucher);
    voucherSubmit.setOnClickListener(this);
    this.voucher = findViewById(R.id.voucher);
    // Starts the voucher button slid off to the side, so it appears only once the user types a
    // code.
    voucherSubmit.animate().translationX(-300);
    voucher.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override public void afterTextChanged(Editable editable) {
        // Clearing the field slides the button out over 300 ms and hides it after 150 ms, partway
        // through that slide.
        if(editable.length() == 0) {
          voucherSubmit.animate().translationX(-300).setDuration(300);
          new Handler().postDelayed(new Runnable() {
            @Override public void run() {
              voucherSubmit.setVisibility(View.GONE);
            }
          }, 150);
        }
        // This holds only at length exactly 1, so the button is shown and slid in when the first
        // character is typed, not again on each later keystroke.
        if (editable.length() > 0 && editable.length() < 2) {
          voucherSubmit.setVisibility(View.VISIBLE);
          voucherSubmit.animate().translationX(+20);
        }
      }
    });
    this.submit = findViewById(R.id.submit);
    submit.setOnClickListener(this);
    // Both extras come from start, so the category must have been written as a Parcelable there.
    category = getIntent().getParcelableExtra(ARG_CATEGORY);
    String author = getIntent().getStringExtra(ARG_AUTHOR);
    ((TextView) findViewById(R.id.pageTitleTextView)).setText(String.format("خرید %s", category.getTitle()));
    ((TextView) findViewById(R.id.title)).setText(category.getTitle());
    ((TextView) findViewById(R.id.author)).setText(author);
    this.price = findViewById(R.id.price);
    this.recyclerView = findViewById(R.id.paymentOptions);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setHasFixedSize(true);
    Drawable lineDivider = ContextCompat.getDrawable(this, R.drawable.divider);
    recyclerView.addItemDecoration(new DividerItemDecoration(lineDivider));
    // The adapter shares the same purchase list objects, so setSelected calls in onSelect change
    // what it draws once it is notified.
    recyclerView.setAdapter(new PaymentOptionAdapter(this, category.getPurchases(), this));

    selectFirstPaymentMethod();
  }

  private void selectFirstPaymentMethod() {
    for (int i = 0; i < category.getPurchases().size(); i++) {
      category.getPurchases().get(i).setSelected(i == 0);
    }
    onSelect(category.getPurchases().size() - 1);
  }

  /**
   * Called by the adapter when an option is tapped and internally after discount changes. It marks
   * exactly the given position as selected, then shows price minus discount, e.g. 50000 - 10000
   * gives 40000, formatted as toman with Persian digits. notifyDataSetChanged redraws every row so
   * the old selection mark clears.
   */
  @Override public void onSelect(int position) {
    selectedMethod = position;
    for (int i = 0; i < category.getPurchases().size(); i++) {
      category.getPurchases().get(i).setSelected(position == i);
    }
    price.setText(
      Tools.toPersianNumber(Tools.getFormattedTextByTomanCurrency(category.getPurchases().get(selectedMethod).getPrice() - discount)));

    recyclerView.getAdapter().notifyDataSetChanged();
  }

  @Override public void onClick(final View view) {
    switch (view.getId()) {
      case R.id.close:
        finish();
        break;
      case R.id.submit:
        submitForm();
        break;
      case R.id.submitVoucher:
        // Refreshes the price with the current discount before the new code is checked.
        onSelect(selectedMethod);
        final String code = voucher.getText().toString().trim();
        hideKeyboard();
        // Disables the voucher button so the same code is not sent twice while a request is
        // pending.
        view.setEnabled(false);
        String url = Config.PLATFORM_API_URL + "/payment/voucher";
        HashMap<String, String> params = new HashMap<>();
        params.put("code", code);
        WebService.Builder(this).setUrl(url).setMethod("POST").setParams(params).enqueue(new CustomCallback(this) {
          @Override public void onCustomFailure(Call call, IOException e) {

            // On a network failure, any earlier discount and voucher are dropped, so the purchase
            // is never sent with an unconfirmed code, and the button is enabled for another try.
            runOnUiThread(new Runnable() {
              @Override public void run() {
                view.setEnabled(true);
                dropVoucher();
                AppController.Toast(getApplicationContext(), "مشکل در ارتباط با سرور");
              }
            });
          }

          @Override public void onCustomResponse(Call call, final Response response) {
            // The body is read here, off the UI thread; a failed read is a failed check.
            final String str_response;
            try {
              str_response = response.body().string();
            } catch (final IOException e) {
              e.printStackTrace();
              onCustomFailure(call, e);
              return;
            }

            runOnUiThread(new Runnable() {
              @Override public void run() {
                // Re-enables the button, then parses a body of the form {"data": {"valid",
                // "expired", "value"}}. A JSON error drops discount and selectedVoucher, as a
                // wrong code does.
                new Handler().postDelayed(new Runnable() {
                  @Override public void run() {
                    view.setEnabled(true);
                    try {
                      Log.d("TAG", "====> response: " + str_response);
                      JSONObject json_response = new JSONObject(str_response);
                      JSONObject json_data = json_response.getJSONObject("data");
                      boolean valid = json_data.getBoolean("valid");
                      if (valid) {
                        // A valid but expired code is handled like a wrong one: the discount
                        // resets and no code is stored.
                        if (json_data.getBoolean("expired")) {
                          dropVoucher();
                          AppController.Toast(getApplicationContext(), "کد تخفیف وارد شده منقضی شده است");
                          return;
                        }
                        // The server's value is used as a flat amount, not a percentage, and is
                        // subtracted directly in onSelect.
                        Double value = json_data.getDouble("value");
                        discount = value;
                        onSelect(selectedMethod);
                        selectedVoucher = code;
                        View tooltipView = getLayoutInflater().inflate(R.layout.tooltip, null);
                        TextView txtLabel = tooltipView.findViewById(R.id.txtLabel);
                        String message = String.format("مبلغ %s از مبلغ کل سفارش شما کم شد",
                          Tools.toPersianNumber(Tools.getFormattedTextByTomanCurrency(value)));
                        txtLabel.setText(message);
                        // Shows the applied amount in a tooltip placed above the voucher field,
                        // using the custom tooltip layout for its content.
                        SimpleTooltip tooltip = new SimpleTooltip.Builder(PurchaseActivity.this).anchorView(voucher)
                          .gravity(Gravity.TOP)
                          .animated(true)
                          .text(message)
                          .contentView(tooltipView, R.id.txtLabel)
                          .margin(8)
                          .arrowColor(ContextCompat.getColor(PurchaseActivity.this, R.color.colorAccent))
                          .build();
                        tooltip.show();
                      } else {
                        dropVoucher();
                        AppController.Toast(getApplicationContext(), "کد تخفیف وارد شده اشتباه است");
                      }
                    } catch (final JSONException e) {
                      e.printStackTrace();
                      dropVoucher();
                    }
                  }
                }, 1500);
              }
            });
          }
        });
        break;
    }
  }

  // Drops any discount and voucher code, so the price and the purchase go without them.
  private void dropVoucher() {
    discount = 0.0;
    onSelect(selectedMethod);
    selectedVoucher = "";
  }

  public void hideKeyboard() {
    InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
  }

  private void submitForm() {
    // Records the purchase tap both through the analytics tracker and through sendEvent.
    mTracker.send(new HitBuilders.EventBuilder().setCategory(CATEGORY_ACTION).setAction(ACTION_CATEGORY_PURCHASE).build());
    sendEvent(CATEGORY_ACTION, ACTION_CATEGORY_PURCHASE, "Button");

    // Blocks repeat taps until the request finishes; each failure and response path below
    // re-enables it.
    submit.setEnabled(false);
    progressMaterialDialog = new MaterialDialog.Builder(this).title(R.string.progress_dialog)
      .content(R.string.please_wait)
      .titleGravity(GravityEnum.END)
      .contentGravity(GravityEnum.END)
      .progress(true, 0)
      .show();
    // Builds the purchase path from the category id and the selected option's id, e.g. category 7
    // and purchase 3 give /categories/7/purchase/3.
    String url = Config.PLATFORM_API_URL + "/categories/" + category.getCategoryId() + "/purchase/" + category.getPurchases()
      .get(selectedMethod)
      .getId();
    HashMap<String, String> params = new HashMap<>();
    if (!TextUtils.isEmpty(selectedVoucher)) {
      params.put("voucher", selectedVoucher);
    }
    WebService.Builder(this).setUrl(url).setMethod("POST").setParams(params).enqueue(new CustomCallback(this) {
      // The failure callback switches to the UI thread because it dismisses the dialog and touches
      // the button.
      @Override public void onCustomFailure(Call call, IOException e) {
        runOnUiThread(new Runnable() {
          @Override public void run() {
            Log.d("POST PURCHASE CATEGORY", "error");
            progressMaterialDialog.dismiss();
            submit.setEnabled(true);
          }
        });
      }

      @Override public void onCustomResponse(Call call, final Response response) {
        try {
          // The body and status code are read here, before switching threads, and captured as
          // finals for the UI runnable.
          final String strResponse = response.body().string();
          final Integer code = response.code();
          runOnUiThread(new Runnable() {
            @Override public void run() {

              try {
                if (code == 401) {
                  progressMaterialDialog.dismiss();
                  submit.setEnabled(true);
                  // A 401 status asks the user to sign in, with a single button that opens
                  // LoginActivity.
                  accessDeniedMaterialDialog = new MaterialDialog.Builder(PurchaseActivity.this).title("")
                    .content("برای خرید بسته آموزشی باید به حساب کاربری خود وارد شوید")
                    .titleGravity(GravityEnum.CENTER)
                    .contentGravity(GravityEnum.CENTER)
                    .buttonsGravity(GravityEnum.CENTER)
                    .neutralText("ورود و یا ایجاد حساب کاربری")
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                      @Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        accessDeniedMaterialDialog.dismiss();
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        PurchaseActivity.this.startActivity(intent);
                      }
                    })
                    .build();
                  accessDeniedMaterialDialog.show();
                }
                Log.d("=----=-=", strResponse);
                // Expects {"data": {"payment_url": ...}}. A missing key or malformed body lands in
                // the catch, which still dismisses the dialog and re-enables submit.
                JSONObject json_response = new JSONObject(strResponse);
                JSONObject json_data = json_response.getJSONObject("data");
                String payment_url = json_data.getString("payment_url");
                openWebBrowser(payment_url);

                progressMaterialDialog.dismiss();
                submit.setEnabled(true);
              } catch (final Exception e) {
                e.printStackTrace();
                progressMaterialDialog.dismiss();
                submit.setEnabled(true);
              }
            }
          });
        } catch (Exception e) {
          // Covers a failure while reading the body; the cleanup is posted to the UI thread.
          e.printStackTrace();
          runOnUiThread(new Runnable() {
            @Override public void run() {
              progressMaterialDialog.dismiss();
              submit.setEnabled(true);
            }
          });
        }
      }
    });
  }

  void openWebBrowser(String url) {
    // default to http when no scheme is given
    if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
    // Hands the URL to whichever app handles ACTION_VIEW, usually a browser, where the payment
    // goes on outside this screen.
    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    startActivity(openUrlIntent);
  }
}
