/*
 * Keeps one process-wide table from DialogId to dialog, shared by all threads and guarded by
 * synchronizing on the map itself. initialize must run once before any other table method, since
 * they lock on the map. Each dialog mirrors its keys in its own id list, and every method here
 * changes table and list together inside the lock; a dialog may hold several ids, such as a
 * temporary one without a local tag and a final one. removeDialog unregisters all of a dialog's
 * ids, then notifies an optional global callback.
 */
package com.oblezo.sip.stack.dialog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogManager {
    private static RemoveDialogCallback removeDialogCallback;
    private static final Logger log = LoggerFactory.getLogger("DialogManager");
    /**
     * Raw map from DialogId to AbstractDialog; code using it directly needs to lock on it like the
     * methods here.
     */
    public static Map dialogsTable;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////// initialize //////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void initialize() {
        // A second call throws rather than replacing the table and losing registered dialogs.
        if (dialogsTable != null) {
            throw new IllegalStateException("DialogManager is already initialized");
        } else {
            dialogsTable = new HashMap();
        }
    }

    public static boolean isInitialized() {
        return dialogsTable != null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// callback management ///////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void setRemoveDialogCallback(RemoveDialogCallback removeDialogCallback) {
        DialogManager.removeDialogCallback = removeDialogCallback;
    }

    public static RemoveDialogCallback getRemoveDialogCallback() {
        return removeDialogCallback;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// dialog management ////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static AbstractDialog addDialog(AbstractDialog dialog, DialogId did) {
        // Returns null both when the dialog already owns did and when it was just added; a
        // non-null result is the other dialog already registered under did, and then nothing
        // changes.
        AbstractDialog existDlg;
        synchronized (dialogsTable) {
            if (dialog.idsContains(did)) {
                return null;
            }
            existDlg = (AbstractDialog) dialogsTable.get(did);
            if (existDlg == null) {
                dialogsTable.put(did, dialog);
                dialog.addIds(did);
            }
        }
        if (log.isDebugEnabled()) {
            StringBuffer error = new StringBuffer();
            error.append("DialogManager.addDialog():");
            if (existDlg == null) {
                error.append(" added");
            } else {
                error.append(" ALREADY EXIST");
            }
            error.append(" did=").append(did).append(" dlg=").append(dialog).append(" thread=").append(Thread.currentThread().getName());
            log.debug(error.toString());
        }
        return existDlg;
    }

    public static void removeTemporaryDialogId(AbstractDialog dialog) {
        // Drops every id without a real local tag (empty or pseudo) from both the table and the
        // dialog's list, removing through the iterator so the list can shrink during the loop; ids
        // with a real local tag stay.
        StringBuilder ids = log.isDebugEnabled() ? new StringBuilder() : null;
        synchronized (dialogsTable) {
            Iterator<DialogId> it = dialog.iteratorIds();
            while (it.hasNext()) {
                DialogId did = it.next();
                if (did.hasLocalTag()) {
                    continue;
                }
                dialogsTable.remove(did);
                it.remove();
                if (ids != null) {
                    ids.append(' ');
                    ids.append(did);
                }
            }
        }
        if (ids != null) {
            log.debug("removeTemporaryDialogId: " + ids.toString() + " dlg=" + dialog);
        }
    }

    public static AbstractDialog addDialogEnsureSingleEntry(AbstractDialog dialog, DialogId did) {
        // Like addDialog, but on success did becomes the dialog's only id: it is put first, then
        // every earlier id of the dialog is removed from the table and the list is reset to just
        // did. Since did was found not to be in the list, removing the old ids cannot remove the
        // new entry.
        AbstractDialog existDlg;
        synchronized (dialogsTable) {
            if (dialog.idsContains(did)) {
                return null;
            }
            existDlg = (AbstractDialog) dialogsTable.get(did);
            if (existDlg == null) {
                dialogsTable.put(did, dialog);

                Iterator<DialogId> it = dialog.iteratorIds();
                while (it.hasNext()) {
                    DialogId tid = it.next();
                    dialogsTable.remove(tid);
                }
                dialog.clearIds();
                dialog.addIds(did);
            }
        }
        if (log.isDebugEnabled()) {
            StringBuffer error = new StringBuffer();
            error.append("DialogManager.addDialogEnsureSingleEntry():");
            if (existDlg == null) {
                error.append(" added");
            } else {
                error.append(" ALREADY EXIST");
            }
            error.append(" did=").append(did).append(" dlg=").append(dialog).append(" thread=").append(Thread.currentThread().getName());
            log.debug(error.toString());
        }
        return existDlg;
    }

    public static AbstractDialog getDialog(DialogId did) {
        AbstractDialog dlg;
        synchronized (dialogsTable) {
            dlg = (AbstractDialog) dialogsTable.get(did);
        }
        if (log.isDebugEnabled()) {
            StringBuffer error = new StringBuffer().append("DialogManager.getDialog():")
                    .append(" did=").append(did).append(" dlg=").append(dlg);
            log.debug(error.toString());
        }
        return dlg;
    }

    public static void removeDialog(AbstractDialog dialog) {
        // clean runs before the lock and before the ids go, and runs on every call even when the
        // dialog was not registered.
        dialog.clean();
        boolean removedFlag = false;
        synchronized (dialogsTable) {
            for (Iterator<DialogId> it = dialog.iteratorIds(); it.hasNext(); ) {
                DialogId did = it.next();
                final Object obj = dialogsTable.remove(did);
                if (obj != null) {
                    removedFlag = true;
                }
            }
            dialog.clearIds();
        }
        // With no entry removed the dialog was already gone or never added, so the callback fires
        // at most once per registration.
        if (!removedFlag) {
            return;
        }
        RemoveDialogCallback callback = DialogManager.removeDialogCallback;
        if (callback != null) {
            // Any exception from the callback is logged and swallowed, so removal still completes.
            try {
                callback.removeDialog(dialog);
            } catch (Throwable t) {
                log.error("RemoveDialogCallback error", t);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("removeDialog(): " + dialog.toString());
        }
    }

    public static String dialogsTableToString() {
        // Copies under the lock, keyed by each dialog's own getDialogId, so a dialog registered
        // under several ids is listed once and formatting happens outside the lock; the reported
        // size is that of the copy.
        Map dlgTable = new HashMap();
        synchronized (dialogsTable) {
            for (AbstractDialog dlg : (Collection<AbstractDialog>) dialogsTable.values()) {
                dlgTable.put(dlg.getDialogId(), dlg);
            }
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("~~~~~~~~~~~~~~~~~~~ dialogsTable size=");
        buffer.append(dlgTable.size());
        buffer.append("~~~~~~~~~~~~~~~~~~~~~\r\n");
        for (AbstractDialog dlg : (Collection<AbstractDialog>) dlgTable.values()) {
            buffer.append(dlg.getDialogId());
            buffer.append(" --> ");
            buffer.append(dlg);
            buffer.append('\r');
            buffer.append('\n');
        }
        buffer.append("~~~~~~~~~~~~~~~~~~~ end of dialogsTable ~~~~~~~~~~~~~~~~~~~~~~~\r\n");
        return buffer.toString();
    }
}
