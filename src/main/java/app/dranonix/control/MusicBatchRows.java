/*
 * Builds the cards that list a room's music batches, and counts the tracks still waiting to be
 * verified. append adds one card per batch, with a progress line, a counts line, an optional
 * restart notice and a row of buttons. The details button opens a dialog. The optional second
 * button, whether in the row or in the dialog, goes through triggerBatchAction, which retries
 * failed tracks at once or asks before cancelling pending ones. The row and the dialog use the
 * same rule to decide whether that action is offered.
 */
package app.dranonix.control;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.dranonix.control.net.Models;

import java.util.List;

final class MusicBatchRows {
    private MusicBatchRows() {}

    /**
     * Sums total minus verified over unfinished batches only, clamped at zero so a batch with more
     * verified than total adds nothing; an unfinished 8/5 batch and a finished 4/4 batch give 3.
     */
    static int pending(List<Models.MusicBatch> batches) {
        return batches.stream().filter(batch -> !batch.finished)
                .mapToInt(batch -> Math.max(0, batch.total - batch.verified)).sum();
    }

    static void append(MainActivity activity, LinearLayout parent, List<Models.MusicBatch> batches) {
        for (Models.MusicBatch batch : batches) {
            LinearLayout item = Ui.card(activity);
            item.addView(Ui.bold(activity, batch.title + " · " + batch.verified + " de " + batch.total
                    + " verificadas" + (batch.shuffled ? " (embaralhada)" : ""), 15, Ui.TEXT));
            // A positive preparing count from the server wins. Otherwise an unfinished batch shows
            // the remaining unverified count, so total 8 with verified 5 shows 3, and a finished
            // one shows none.
            int queued = batch.preparing > 0 ? batch.preparing
                    : batch.finished ? 0 : Math.max(0, batch.total - batch.verified);
            item.addView(Ui.text(activity, queued + " em preparo · " + batch.added + " adicionadas · "
                    + batch.duplicate + " duplicadas · " + batch.unavailable + " indisponíveis · "
                    + batch.outOfLimit + " fora do limite"
                    + (batch.interrupted > 0 ? " · " + batch.interrupted + " para retomar" : "")
                    + (batch.cancelled > 0 ? " · " + batch.cancelled + " canceladas" : ""),
                    13, Ui.MUTED), Ui.lp(activity, 5));
            if (batch.interruptedByRestart) {
                item.addView(Ui.text(activity, "O servidor reiniciou durante o preparo. As faixas já na fila foram mantidas e as pendentes podem ser retomadas.",
                        12, Ui.ACCENT), Ui.lp(activity, 4));
            }
            LinearLayout actions = new LinearLayout(activity);
            Button detail = Ui.button(activity, "Ver detalhes", Ui.SECONDARY);
            detail.setContentDescription("Ver detalhes do lote " + batch.title);
            detail.setOnClickListener(view -> open(activity, batch));
            actions.addView(detail, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The action is offered only to non-DJ users with no write in progress, and only while
            // the batch is running (cancel) or once it is finished with retryable tracks left
            // (retry); a finished batch with retryable 0 gets just the details button.
            if (!activity.isDj() && !activity.writeBusy && (!batch.finished || batch.retryable > 0)) {
                boolean retry = batch.finished;
                Button action = Ui.button(activity, retry ? "Tentar novamente" : "Cancelar pendentes", retry ? Ui.PRIMARY : Ui.DANGER);
                action.setContentDescription((retry ? "Tentar novamente as faixas com falha de "
                        : "Cancelar faixas pendentes de ") + batch.title);
                action.setOnClickListener(view -> triggerBatchAction(activity, batch, retry));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                params.leftMargin = Ui.dp(activity, 8);
                actions.addView(action, params);
            }
            item.addView(actions, Ui.lp(activity, 8));
            parent.addView(item, Ui.lp(activity, 10));
        }
    }

    private static void triggerBatchAction(
            MainActivity activity, Models.MusicBatch batch, boolean retry) {
        String name = activity.roomName();
        String roomKey = activity.roomKey();
        // Without a selected room nothing is sent and no confirmation is shown.
        if (roomKey == null) return;
        String action = retry ? "Tentar novamente as faixas com falha"
                : "Cancelar faixas pendentes";
        Runnable operation = () -> activity.write(roomKey, name, action, api -> {
            // The same call serves both actions, with the retry flag choosing which; the last
            // argument combines the batch id and attempt, so a repeat with an unchanged attempt
            // sends the same value.
            api.updateMusicBatch(roomKey, batch.id, retry, "retry-" + batch.id + "-" + batch.attempt);
            return null;
        }, retry ? "Retomando faixas com falha. Acompanhe a fila." :
                "Faixas pendentes canceladas; as já adicionadas continuam na fila.", null, null);
        // Retry runs immediately; cancel runs only after the user accepts the confirmation dialog.
        if (retry) operation.run();
        else activity.confirm("Cancelar faixas pendentes?", "As faixas já adicionadas continuam na fila.",
                "Cancelar faixas pendentes", operation);
    }

    private static void open(MainActivity activity, Models.MusicBatch batch) {
        // Details are joined with blank lines between them; an empty list shows a placeholder
        // message instead.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(batch.title + " (" + batch.verified + "/" + batch.total + ")")
                .setMessage(batch.details.isEmpty() ? "Nenhuma faixa registrada neste lote."
                        : String.join("\n\n", batch.details))
                .setNegativeButton("Fechar", null);
        // Same condition as the row button, evaluated when the dialog opens, so the positive
        // button reflects the state at that moment.
        if (!activity.isDj() && !activity.writeBusy && (!batch.finished || batch.retryable > 0)) {
            boolean retry = batch.finished;
            dialog.setPositiveButton(retry ? "Tentar novamente as faixas com falha"
                            : "Cancelar faixas pendentes",
                    (value, option) -> triggerBatchAction(activity, batch, retry));
        }
        dialog.show();
    }
}
