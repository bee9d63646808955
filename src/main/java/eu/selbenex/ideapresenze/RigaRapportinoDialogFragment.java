/*
 * Shows a dialog for editing the quantity and notes of one report line, which arrives serialized
 * in the arguments under "currentRigaRapportino". onCreate reads that object, onCreateDialog
 * inflates and wires the views, and onActivityCreated fills them and only then attaches the
 * quantity watcher. While the user types, the watcher rewrites every dot in the quantity as a
 * comma. On confirm, the quantity is checked against an upper bound and parsed with a dot, the
 * object is changed in place, handed to the listener and the dialog is dismissed.
 */
package eu.selbenex.ideapresenze;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import eu.selbenex.ideapresenze.ideaazienda.RigaRapportino;
import eu.selbenex.ideapresenze.misc.QtaInputFilter;

import java.util.Locale;

public class RigaRapportinoDialogFragment extends DialogFragment {
    
    private TextView lblCodice;
    private TextView lblDescrizione;
    private EditText txtQta;
    private TextView lblUnitaMisura;
    private EditText txtNote;
    private ImageButton btnConfirm;
    
    /**
     * Public so the opener can assign itself before showing the dialog; when it is null a
     * confirmed edit still changes the object but nobody is told.
     */
    public RigaRapportinoDialogFragmentInterface listener;
    
    private RigaRapportino currentRigaRapportino;
    private TextWatcher textWatcher;
    /**
     * Result of the most recent checkFields run; it also decides whether the error icon is shown.
     */
    private boolean txtQtaOk;
    /**
     * Inclusive upper bound and the only bound checked here: 999.999 passes, 1000 fails.
     */
    private final float PART_ITEM_MAX_QTY = 999.999f;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AppDelegate.getInstance();
        // The arguments must contain this key. The object read here is the one edited in place and
        // passed to the listener.
        this.currentRigaRapportino = (RigaRapportino)getArguments().getSerializable("currentRigaRapportino");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_riga_rapportino, null);
    
        builder.setView(view);
    
        AlertDialog dialog = builder.create();
    
        lblCodice = (TextView) view.findViewById(R.id.lblCodice);
        lblDescrizione = (TextView) view.findViewById(R.id.lblDescrizione);
    
        txtQta = (EditText) view.findViewById(R.id.txtQta);
        txtQta.setFilters(new InputFilter[]{new QtaInputFilter()});
        // The watcher is built here but attached only once setupFragment has filled the fields.
        // Setting the initial text therefore does not run refreshQta.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                refreshQta();
            }
        };
    
        txtQta.setHint(getString(R.string.hint_qta));
    
        lblUnitaMisura = (TextView) view.findViewById(R.id.lblUnitaMisura);
    
        txtNote = (EditText) view.findViewById(R.id.txtNote);
    
        btnConfirm = (ImageButton) view.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkFields()) {
                    // Float.parseFloat accepts only a dot as decimal separator, so "2,500" becomes
                    // "2.500" and is stored as 2.5.
                    String qta = txtQta.getText().toString().replace(',', '.');
                    currentRigaRapportino.quantita = Float.parseFloat(qta);
                    currentRigaRapportino.note = txtNote.getText().toString();
    
                    if (listener != null) {
                        listener.didEditRigaRapportino(currentRigaRapportino);
                    }

                    dismiss();
                }
            }
        });
        
        Window window = dialog.getWindow();
        // Opens the soft keyboard as soon as the dialog appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    
        return dialog;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog, so every view field is already assigned.
        setupFragment(savedInstanceState);
    }
    
    private void setupFragment(Bundle savedInstanceState) {
        
        // A null bundle means first display: all fields come from the report line, including
        // quantity and notes.
        if (savedInstanceState == null) {
            refreshFields();
        } else {
            // Recreated by the framework: the dialog has restored the quantity and notes being
            // typed, so only the labels are filled again and the watcher attached.
            lblCodice.setText(currentRigaRapportino.articolo);
            lblDescrizione.setText(currentRigaRapportino.descrizione);
            lblUnitaMisura.setText(currentRigaRapportino.unitaMisura);
            txtQta.addTextChangedListener(textWatcher);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
    
    private void refreshFields() {
        lblCodice.setText(currentRigaRapportino.articolo);
        lblDescrizione.setText(currentRigaRapportino.descrizione);
        lblUnitaMisura.setText(currentRigaRapportino.unitaMisura);
        // Always three decimals in the device locale: quantity 1 shows "1,000" in an Italian
        // locale and "1.000" in an English one. The watcher is not attached yet, so a dot stays
        // until the first edit, and checkFields accepts either form.
        txtQta.setText(String.format(Locale.getDefault(), "%.3f", currentRigaRapportino.quantita.floatValue()));
        txtNote.setText(currentRigaRapportino.note);
        
        // Selecting the whole value lets the first keystroke replace it.
        txtQta.selectAll();
        txtQta.addTextChangedListener(textWatcher);
    }
    
    private void refreshQta() {
        // The watcher is detached while rewriting the text so that setText does not re-trigger it
        txtQta.removeTextChangedListener(textWatcher);
        // Every dot becomes a comma, so typing "2.5" shows "2,5". The cursor then jumps to the
        // end, even when the edit was made in the middle.
        String qta = txtQta.getText().toString().replace('.', ',');
        txtQta.setText(qta);
        txtQta.setSelection(txtQta.getText().length());
        txtQta.addTextChangedListener(textWatcher);
    }
    
    private Boolean checkFields() {
        Drawable errorDrawable = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_textfield_nok_24dp, null);
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set first or
        // the icon would not appear.
        errorDrawable.setBounds(0, 0, errorDrawable.getMinimumWidth(), errorDrawable.getMinimumHeight());
    
        try {
            String qta_str = txtQta.getText().toString().replace(',', '.');
            // "12,5" passes; "1000" fails the bound; an empty or non-numeric text throws, and the
            // catch counts it as invalid.
            txtQtaOk = Float.parseFloat(qta_str) <= PART_ITEM_MAX_QTY;
        } catch (Exception e) {
            txtQtaOk = false;
        }

        // The icon sits at the right end of the field while the value is invalid and is removed
        // once it is valid.
        txtQta.setCompoundDrawables(null, null, (txtQtaOk? null: errorDrawable), null);
    
        return txtQtaOk;
    }
    
    // -----------------------------------------------------------------------------
    // region RigaRapportinoDialogFragmentInterface
    // -----------------------------------------------------------------------------
    
    public interface RigaRapportinoDialogFragmentInterface {
        /**
         * Called once per confirmed edit, with the same object that came in through the arguments.
         */
        void didEditRigaRapportino(RigaRapportino rigaRapportino);
    }
    
    // -----------------------------------------------------------------------------
    // endregion
    // -----------------------------------------------------------------------------
    
}
