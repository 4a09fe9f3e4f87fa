/*
 * Login screen with two routes to the same end. A manual login validates the four form fields and
 * posts the username, password and device id to the chain login endpoint. A QR login shows a code
 * built from a random UUID and polls the server every 1.5 s until a user is attached to it. Either
 * route ends in loginSuccess, which saves the credentials and looks up the shop; the shop's id
 * then opens MainActivity. On resume, saved custId, compId, username and shopId skip the screen;
 * otherwise the QR flow starts once.
 */
package com.fentalio.shoptv.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Bind;

import com.andreabaccega.widget.FormEditText;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fentalio.shoptv.R;
import com.fentalio.shoptv.bean.LoginInfo;
import com.fentalio.shoptv.bean.Page;
import com.fentalio.shoptv.bean.ResultTO;
import com.fentalio.shoptv.bean.Shop;
import com.fentalio.shoptv.utils.AppUpdater;
import com.fentalio.shoptv.utils.CommonUtils;
import com.fentalio.shoptv.utils.DeviceUtils;
import com.fentalio.shoptv.utils.JsonUtils;
import com.fentalio.shoptv.utils.PrefUtils;
import com.fentalio.shoptv.utils.StringUtil;
import com.fentalio.shoptv.utils.VolleyRequests;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import callback.ResultCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    @Bind(R.id.et_login_custId)
    FormEditText et_login_custId;
    @Bind(R.id.et_login_compId)
    FormEditText et_login_compId;
    @Bind(R.id.et_login_username)
    FormEditText et_login_username;
    @Bind(R.id.et_login_password)
    FormEditText et_login_password;
    @Bind(R.id.b_login)
    Button b_login;
    @Bind(R.id.iv_qrcode)
    ImageView iv_qrcode;

    private ProgressDialog progressDialog;
    private static final String TAG = LoginActivity.class.getSimpleName();
    private String custId;
    private String compId;
    private String username;
    private String password;

    /**
     * The random code currently shown in the QR image; each newQrCode call replaces it, and every
     * poll asks about the latest value.
     */
    private String qrCode;
    /**
     * Set when a poll returns a user; it stops pollQrCode from scheduling further requests.
     */
    boolean hasUser;

    /**
     * Guard for showCode: 0 until the QR flow has been started, then 1 for the life of this
     * activity, so repeated failures or resumes never start a second polling loop.
     */
    int first = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        MobclickAgent.onEvent(this, TAG);
        checkUpdate();
    }

    @Override
    public void initView() {
        b_login.setOnClickListener(this);
        iv_qrcode.setOnClickListener(this);
        progressDialog = new ProgressDialog(this);
        // Each field moves its cursor to the end of its text 200 ms after gaining focus. The
        // selection is posted with a delay rather than set at once, so it runs after the focus
        // event has been handled. The same pattern repeats for the other three fields.
        et_login_custId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    try {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                et_login_custId.setSelection(et_login_custId.getText().length());
                            }
                        }, 200);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        et_login_compId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    try {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                et_login_compId.setSelection(et_login_compId.getText().length());
                            }
                        }, 200);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        et_login_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    try {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                et_login_username.setSelection(et_login_username.getText().length());
                            }
                        }, 200);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        et_login_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    try {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                et_login_password.setSelection(et_login_password.getText().length());
                            }
                        }, 200);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void initData() {
        // Pre-fills the form from the values saved by the last successful login; values that
        // StringUtil.isEmpty rejects leave the field as inflated.
        custId = PrefUtils.getString("custId", this);
        compId = PrefUtils.getString("compId", this);
        username = PrefUtils.getString("username", this);
        password = PrefUtils.getString("password", this);

        if (!StringUtil.isEmpty(custId))
            et_login_custId.setText(custId);
        if (!StringUtil.isEmpty(compId))
            et_login_compId.setText(compId);
        if (!StringUtil.isEmpty(username))
            et_login_username.setText(username);
        if (!StringUtil.isEmpty(password))
            et_login_password.setText(password);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.b_login: login(); break;
            case R.id.iv_qrcode: newQrCode(); break;
        }

    }

    private void login() {
        // Without a network the user is sent to Wi-Fi settings, and no validation or request
        // happens.
        if(!DeviceUtils.isNetworkAvailable(this)) {
            CommonUtils.showToast(this, "网络异常，请检查网络设置");
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            return;
        }
        FormEditText[] allFields = {et_login_custId, et_login_compId, et_login_username, et_login_password};
        boolean allValid = true;
        // testValidity comes first in the expression, so every field is checked and shows its own
        // error instead of stopping at the first invalid one, as a short-circuit would.
        for (FormEditText field : allFields) {
            allValid = field.testValidity() && allValid;
        }
        if (!allValid) {// 表单验证未通过
            // An invalid form falls back to the QR flow; showCode acts only the first time.
            showCode();
            return;
        }

        // Only the customer id is upper-cased, so 'ab12' is sent and saved as 'AB12'; the other
        // fields are used as typed.
        custId = et_login_custId.getText().toString().toUpperCase();
        compId = et_login_compId.getText().toString();
        username = et_login_username.getText().toString();
        password = et_login_password.getText().toString();

        // The path carries the customer id, the company id and the fixed client name; the
        // credentials travel in the JSON body built from params.
        String url = String.format("https://api.shop.example/s3connect/user/api/chain/%1$s/comp/%2$s/%3$s/login",
                custId, compId, "shoptv");
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("deviceId", DeviceUtils.getDeviceId(this));

        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();

        VolleyRequests.sendPost(this, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        getResult(response, new TypeToken<ResultTO<String>>(){}.getType(), new ResultCallback<String>() {
                            @Override
                            public void success(String result, Page page) {
                                loginSuccess(result);
                            }

                            @Override
                            public void failed(int code) {
                                // Any non-200 code or network error hides the dialog and starts
                                // the QR flow once; the toast for the code comes from getResult.
                                showCode();
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.hide();
                            }
                        });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showCode();
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.hide();
                    }
                }, JsonUtils.getInstance().toJson(params), null, null, TAG);
    }

    /**
     * Shared end of both login routes. It persists the four credential fields, whichever route set
     * them, then requests the shop. The result argument is not read, so the QR route passes an
     * empty string. MainActivity is opened later, from loadShopInfo's reply.
     */
    private void loginSuccess(String result) {
        SharedPreferences.Editor editor = PrefUtils.getPrefs(this).edit();
        editor.putString("custId", custId);
        editor.putString("compId", compId);
        editor.putString("username", username);
        editor.putString("password", password);
        editor.apply();

        shopInit(custId, compId);
        loadShopInfo(custId, compId, username);

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Auto-login: if all four values from an earlier session are stored, it jumps straight to
     * MainActivity and closes this screen; otherwise it shows the QR code. shopId is stored only
     * after a shop lookup succeeds and is removed by MainActivity's change-account link, so in
     * either case the user stays here.
     */
    @Override
    public void onResume() {
        super.onResume();
        custId = PrefUtils.getString("custId", this);
        compId = PrefUtils.getString("compId", this);
        username = PrefUtils.getString("username", this);
        String shopId = PrefUtils.getString("shopId", this);
        if (!StringUtil.isEmpty(custId) && !StringUtil.isEmpty(compId)
                && !StringUtil.isEmpty(username) && !StringUtil.isEmpty(shopId)) {

            shopInit(custId, compId);
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("custId", custId);
            intent.putExtra("compId", compId);
            intent.putExtra("username", username);
            intent.putExtra("shopId", shopId);
            startActivity(intent);
            finish();
        } else {
            showCode();
        }
    }

    private void shopInit(String custId, String compId) {

    }

    /**
     * The first code is created before polling starts, so the first request 1.5 s later already
     * has a qrCode to ask about.
     */
    void showCode() {
        if (first == 0) {
            first = 1;
            newQrCode();
            hasUser = false;
            pollQrCode();
        }
    }

    /**
     * Each call uses a fresh UUID, so tapping the image replaces the code shown before. The
     * encoded text is the UUID prefixed with 'TV/', in a square bitmap 230 dp on each side
     * converted to pixels; a null bitmap only shows a toast.
     */
    private void newQrCode() {
        qrCode = UUID.randomUUID().toString();
        final int size = StringUtil.dp2px(this, 230);
        Bitmap qrCodeBitmap = CommonUtils.createQrCode("TV/" + qrCode, size, size);
        if (qrCodeBitmap == null) {
            CommonUtils.showToast(this, "转换二维码失败，请稍后重试");
            return;
        }
        iv_qrcode.setImageBitmap(qrCodeBitmap);
    }

    /**
     * Looks up the shop for this customer and company. On success it stores shopId, which later
     * lets onResume auto-login, and opens MainActivity with the four values. A null shop or a
     * failure leaves the user on this screen, with at most getResult's toast.
     */
    private void loadShopInfo(final String custId,
                              final String compId, final String username) {
        String url = String.format("https://api.shop.example/shop/chain/%1$s/comp/%2$s/getShopByCustIdAndCompId",
                custId, compId);

        VolleyRequests.sendGet(this, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        getResult(response, new TypeToken<ResultTO<Shop>>(){}.getType(), new ResultCallback<Shop>() {
                            @Override
                            public void success(Shop result, Page page) {
                                if (result != null) {
                                    PrefUtils.putString("shopId", result.id, getApplicationContext());
                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    intent.putExtra("custId", custId);
                                    intent.putExtra("compId", compId);
                                    intent.putExtra("username", username);
                                    intent.putExtra("shopId", result.id);
                                    startActivity(intent);
                                    finish();
                                }
                            }

                            @Override
                            public void failed(int code) {

                            }
                        });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }, null, null, TAG);
    }

    /**
     * The update check runs only on Wi-Fi, so on mobile data the version file is never fetched
     * here.
     */
    private void checkUpdate() {
        if (DeviceUtils.getNetState(this) == DeviceUtils.NetState.NET_WIFI)
            AppUpdater.checkUpdate(this, "http://dns.update.example:22002/ClientManagement/update/shoptv_version.txt");
    }

    /**
     * Asks the server which user, if any, has claimed the current qrCode. A 200 reply with a
     * LoginInfo follows the same path as a manual login, through loginSuccess. Other replies
     * change no state here, although getResult may still show a toast, and the next poll retries.
     */
    private void getQrCodeUser() {
        String url = "https://api.shop.example/s3connect/manager/user/" + qrCode;
        VolleyRequests.sendGet(this, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        getResult(response, new TypeToken<ResultTO<LoginInfo>>(){}.getType(), new ResultCallback<LoginInfo>() {
                            @Override
                            public void success(LoginInfo result, Page page) {
                                if (result != null) {
                                    hasUser = true;
                                    custId = result.getCustId();
                                    compId = result.getCompId();
                                    username = result.getUserName();
                                    password = result.getPassword();
                                    loginSuccess("");
                                }
                            }

                            @Override
                            public void failed(int code) {

                            }
                        });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }, null, null, TAG);
    }
    // 后台轮询验证码
    private void pollQrCode() {
        // Reschedules itself 1500 ms after each run whether or not the previous request has
        // answered, so several requests can be in flight at once. It stops once hasUser is set or
        // the activity is finishing; for example, a screen left open for a minute sends about 40
        // requests.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hasUser && !isFinishing()) {
                    getQrCodeUser();
                    pollQrCode();
                }
            }
        }, 1500);
    }
}
