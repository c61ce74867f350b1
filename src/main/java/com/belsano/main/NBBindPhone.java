/*
 * Shows a dialog built from nb_bind_phone whose two buttons drive NB's two phone calls: the code
 * button checks the number and asks for a code, and the bind button checks it again and binds with
 * the typed code. Each answer shows a toast and is then passed unchanged to the game's listener,
 * so the game sees 600 to 603 as well.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belsano.helper.NBResult;
import com.belsano.manifest.R;

import java.util.Map;

/** The phone-binding dialog: a code is sent to the phone, and the phone is bound with that code. */
public class NBBindPhone {
  private final Activity mActivity;

  public NBBindPhone(Activity activity) {
    mActivity = activity;
  }

  public void start(final String uid, String token, final NBResult gameNBResult) {
    final Dialog dialog = new Dialog(mActivity, R.style.Dialog);
    dialog.setContentView(R.layout.nb_bind_phone);
    final EditText phone = dialog.findViewById(R.id.et_phone);
    final EditText code = dialog.findViewById(R.id.et_code);
    dialog.findViewById(R.id.btn_get_code).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        String mobile = mobile(phone);
        // Null means mobile has already shown its toast, and no request goes out.
        if (mobile != null) {
          NB.getInstance().getAuthCode(mobile, uid, new NBResult() {
            @Override public void onResult(int nbResultCode, Map<String, String> result) {
              // Any code but 600 shows the failure toast.
              toast(nbResultCode == 600 ? "验证码已发送" : "验证码发送失败，请稍候再试");
              gameNBResult.onResult(nbResultCode, result);
            }
          });
        }
      }
    });
    dialog.findViewById(R.id.btn_bind).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        String mobile = mobile(phone);
        if (mobile != null) {
          // The typed code is trimmed but not checked here; only the server's answer decides.
          NB.getInstance().bindMobile(mobile, uid, code.getText().toString().trim(), new NBResult() {
            @Override public void onResult(int nbResultCode, Map<String, String> result) {
              // Only 602 closes the dialog; on failure it stays open for another try and the toast
              // shows the server's msg.
              if (nbResultCode == 602) {
                dialog.dismiss();
                toast("手机绑定成功");
              } else {
                toast("手机绑定失败：" + result.get("msg"));
              }
              gameNBResult.onResult(nbResultCode, result);
            }
          });
        }
      }
    });
    dialog.show();
  }

  /** The phone typed in, or null, with a toast, when it is not an 11-digit mobile number. */
  private String mobile(EditText phone) {
    String mobile = phone.getText().toString().trim();
    // The whole trimmed text must be 11 digits starting with 1: "13800138000" passes, while
    // "+8613800138000" or a 10-digit number fails.
    if (!mobile.matches("1\\d{10}")) {
      toast("请输入正确的手机号");
      return null;
    }
    return mobile;
  }

  private void toast(String text) {
    Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
  }
}
