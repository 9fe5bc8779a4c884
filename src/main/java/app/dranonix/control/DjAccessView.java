/*
 * A vertical panel where the user enters an IMVU handle to ask for DJ access and then sees where
 * that request stands. submit checks the input, runs requestDj through the host and passes the
 * returned object to host.applyDjAccess. refresh rebuilds the status text and which controls show
 * from a dj object's id, status, username and room fields. The editing flag, set by the
 * correct-handle button, keeps the input open while a request is pending and is cleared on a new
 * request id, a successful submit or reset.
 */
package app.dranonix.control;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class DjAccessView extends LinearLayout {
	private final MainActivity host;
	private final TextView status;
	private final EditText username;
	private final Button send;
	private final Button edit;
	private boolean editing;
	private String requestId = "";

	DjAccessView(MainActivity host) {
		super(host);
		this.host = host;
		setOrientation(VERTICAL);
		addView(Ui.title(host, "Acesso de DJ", 20));

		status = Ui.text(host, "", 14, Ui.MUTED);
		Ui.setLive(status);
		addView(status, Ui.lp(host, 6));

		username = Ui.input(host, "Seu @ do IMVU", InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// 41 leaves room for an optional leading "@" plus the 40 characters the pattern in submit
		// accepts.
		username.setFilters(new InputFilter[]{new InputFilter.LengthFilter(41)});
		addView(username, Ui.lp(host, 8));

		send = Ui.button(host, "Pedir acesso", Ui.PRIMARY);
		send.setOnClickListener(v -> submit());
		addView(send, Ui.lp(host, 8));

		edit = Ui.button(host, "Corrigir meu @", Ui.GHOST);
		edit.setOnClickListener(v -> {
			editing = true;
			JSONObject dj = host.djProfile();
			username.setText(dj == null ? "" : dj.optString("username"));
			refresh(dj);
			username.requestFocus();
		});
		addView(edit, Ui.lp(host, 8));
	}

	private void submit() {
		String value = username.getText().toString().trim();
		// The pattern is checked after trimming: "@dj_01" passes, while "dj.01" or an empty field
		// fails.
		if (!value.matches("@?[a-zA-Z0-9_]{1,40}")) {
			username.setError("Digite seu nome de usuário do IMVU.");
			return;
		}
		Ui.hideKeyboard(host, username);
		// Both callbacks turn the button back on, so it stays disabled only while a request is in
		// flight.
		send.setEnabled(false);
		host.call(false, api -> api.requestDj(value), dj -> {
			send.setEnabled(true);
			editing = false;
			host.applyDjAccess(dj);
		}, error -> {
			send.setEnabled(true);
			host.showError(error);
		});
	}

	void refresh(JSONObject dj) {
		String id = dj == null ? "" : dj.optString("id");
		String state = dj == null ? "" : dj.optString("status");
		boolean pending = state.equals("pending");
		boolean approved = state.equals("active");
		// A new request leaves edit mode.
		if (!id.equals(requestId)) {
			requestId = id;
			editing = false;
		}
		String name = dj == null ? "" : "@" + dj.optString("username");
		status.setText(approved
				? name + " · " + dj.optString("room") + "\nAcesso liberado. Abra Música para ouvir e adicionar à fila."
				: pending
				? name + "\nPedido enviado. A aba Música abre assim que seu acesso for aprovado."
				: state.equals("revoked")
				? "Seu acesso anterior foi encerrado. Você pode pedir de novo."
				: state.equals("declined")
				? "Seu pedido foi recusado. Confira seu @ antes de enviar de novo."
				: "Informe seu @ do IMVU para pedir acesso à rádio.");
		// An active request hides the input; a pending one hides it unless editing; every other
		// state, null included, shows it.
		username.setVisibility((approved || pending && !editing) ? GONE : VISIBLE);
		send.setVisibility(username.getVisibility());
		// The correction button only appears while pending and not already editing.
		edit.setVisibility((!pending || editing) ? GONE : VISIBLE);
	}

	void reset() {
		username.setText("");
		send.setEnabled(true);
		editing = false;
		refresh(null);
	}
}
