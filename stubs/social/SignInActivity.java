package social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the social networks' sign-in services (vk 1, ok 2, fb 3), which are not rebuilt:
 * the network's name, an account field and a sign-in button. It returns an access token for the
 * account in EXTRA_TOKEN; back (cancel) returns none. An empty account is refused on its field.
 */
public class SignInActivity extends Activity {

    public static final String EXTRA_NETWORK = "network";
    public static final String EXTRA_TOKEN = "access_token";
    static final String[] NETWORKS = {"", "VK", "OK", "Facebook"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int network = getIntent().getIntExtra(EXTRA_NETWORK, 1);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(NETWORKS[network]);
        final EditText account = new EditText(this);
        account.setId(android.R.id.input);
        account.setHint("Account");
        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (account.getText().toString().isEmpty()) {
                    account.setError("Enter the account");
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, NETWORKS[network] + "-" + account.getText()));
                finish();
            }
        });
        layout.addView(name);
        layout.addView(account);
        layout.addView(signIn);
        setContentView(layout);
    }
}
