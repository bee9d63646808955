/*
 * Shows and edits the header of one rapportino inside a parent RapportinoFragment: customer and
 * contact labels, document date, up to two work time ranges, three coded choices, ten optional
 * free fields and notes. Every edit goes straight into currentRapportino, which comes from the
 * parent fragment. Time changes run through checkOre, which marks wrong fields with an error icon
 * and, when all ranges are valid, has calcOre write the worked hours into the default rows and
 * post a sticky UpdateRapportinoEvent. The fragment listens for a sticky SaveRapportinoEvent to
 * pick up the document number given on save.
 */
package eu.selbenex.ideapresenze;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoUtil;

import eu.selbenex.ideapresenze.adapters.GenericListAdapter;
import eu.selbenex.ideapresenze.ideaazienda.AuxData;
import eu.selbenex.ideapresenze.ideaazienda.Contatto;
import eu.selbenex.ideapresenze.ideaazienda.DirittoChiamata;
import eu.selbenex.ideapresenze.ideaazienda.OrarioTecnico;
import eu.selbenex.ideapresenze.ideaazienda.Rapportino;
import eu.selbenex.ideapresenze.ideaazienda.RigaRapportino;
import eu.selbenex.ideapresenze.ideaazienda.TipoIntervento;
import eu.selbenex.ideapresenze.ideaazienda.User;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment's state lives in currentRapportino and in the views. Delegate registration with the
 * web service manager is paired across onCreate and onDestroy, and EventBus registration is paired
 * across onStart and onStop.
 */
public class RapportinoTestataFragment extends AltoFragment {

    /**
     * Taken from AppDelegate in onCreate; its currentUser.auxData holds the lookup lists and the
     * rapportino model that this fragment reads.
     */
    private WebServiceManager webServiceManager;
    /**
     * Built once and then reused, so a second onCreateView call returns the same view tree with
     * the same listeners instead of inflating again.
     */
    private View rootView;

    /**
     * The rapportino being edited, edited in place by the text watchers, pickers and list dialogs.
     * refreshFields and checkOre read it back.
     */
    public Rapportino currentRapportino;

    private TextView lblTitle;

    private TextView lblRagioneSociale;
    private TextView lblIndirizzo;
    private TextView lblPaese;

    private TextView lblContattoNome;
    private TextView lblContattoTelefono1;
    private TextView lblContattoTelefono2;
    private TextView lblContattoTelefono3;
    private TextView lblContattoEmail;

    /**
     * These fields are not typed into; tapping each one opens a date, time or list picker whose
     * result is stored in currentRapportino.
     */
    private TextView txtData;
    private TextView txtDaOra1;
    private TextView txtAOra1;
    private TextView txtDaOra2;
    private TextView txtAOra2;
    private TextView txtTipoIntervento;
    private TextView txtOrarioTecnico;
    private TextView txtDirittoChiamata;

    /**
     * Free text fields whose watchers copy every change into libero1 to libero10 and annotazioni
     * of currentRapportino.
     */
    private EditText txtLibero1;
    private EditText txtLibero2;
    private EditText txtLibero3;
    private EditText txtLibero4;
    private EditText txtLibero5;
    private EditText txtLibero6;
    private EditText txtLibero7;
    private EditText txtLibero8;
    private EditText txtLibero9;
    private EditText txtLibero10;
    private EditText txtAnnotazioni;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is needed before onCreateView, which reads currentUser from it.
        webServiceManager = AppDelegate.getInstance().webServiceManager;
        // Registered here and removed in onDestroy, so the fragment stays a delegate for its whole
        // life, not just while its view exists.
        webServiceManager.addDelegate(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view outlives a view rebuild. Returning the cached tree keeps listeners from being
        // added twice and keeps the currentRapportino already chosen.
        if (rootView != null) {
            return rootView;
        }

        // The parent must be a RapportinoFragment, or this cast fails. The rapportino is read
        // once, on the first call only.
        currentRapportino = ((RapportinoFragment) this.getParentFragment()).getCurrentRapportino();

        ViewGroup invisibleViewGroup = null;
        // Inflating with a null parent builds the tree without attaching it; the fragment
        // framework attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_rapportino_testata, invisibleViewGroup);

        // The rapportino model in auxData decides below which of the ten free fields are shown and
        // what hint each one shows.
        AuxData auxData = webServiceManager.currentUser.auxData;

        lblTitle = (TextView) rootView.findViewById(R.id.lblTitle);

        lblRagioneSociale = (TextView) rootView.findViewById(R.id.lblRagioneSociale);
        lblIndirizzo = (TextView) rootView.findViewById(R.id.lblIndirizzo);
        lblPaese = (TextView) rootView.findViewById(R.id.lblPaese);

        lblContattoNome = (TextView) rootView.findViewById(R.id.lblContattoNome);
        lblContattoTelefono1 = (TextView) rootView.findViewById(R.id.lblContattoTelefono1);
        lblContattoTelefono2 = (TextView) rootView.findViewById(R.id.lblContattoTelefono2);
        lblContattoTelefono3 = (TextView) rootView.findViewById(R.id.lblContattoTelefono3);
        lblContattoEmail = (TextView) rootView.findViewById(R.id.lblContattoEmail);

        // Each of the following views opens its own picker on tap; the picker stores the result in
        // currentRapportino and then redraws the fields.
        txtData = (TextView) rootView.findViewById(R.id.txtData);
        txtData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });
        txtDaOra1 = (TextView) rootView.findViewById(R.id.txtDaOra1);
        txtDaOra1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDaOra1TimePicker();
            }
        });
        txtAOra1 = (TextView) rootView.findViewById(R.id.txtAOra1);
        txtAOra1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAOra1TimePicker();
            }
        });
        txtDaOra2 = (TextView) rootView.findViewById(R.id.txtDaOra2);
        txtDaOra2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDaOra2TimePicker();
            }
        });
        txtAOra2 = (TextView) rootView.findViewById(R.id.txtAOra2);
        txtAOra2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAOra2TimePicker();
            }
        });
        txtTipoIntervento = (TextView) rootView.findViewById(R.id.txtTipoIntervento);
        txtTipoIntervento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTipoInterventoDialog();
            }
        });
        txtOrarioTecnico = (TextView) rootView.findViewById(R.id.txtOrarioTecnico);
        txtOrarioTecnico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrarioTecnicoDialog();
            }
        });
        txtDirittoChiamata = (TextView) rootView.findViewById(R.id.txtDirittoChiamata);
        txtDirittoChiamata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDirittoChiamataDialog();
            }
        });

        // txtLibero1 to txtLibero10 map in order to libero1 to libero10 of currentRapportino and
        // to index 0 to 9 of the model arrays.
        txtLibero1 = (EditText) rootView.findViewById(R.id.txtLibero1);
        txtLibero2 = (EditText) rootView.findViewById(R.id.txtLibero2);
        txtLibero3 = (EditText) rootView.findViewById(R.id.txtLibero3);
        txtLibero4 = (EditText) rootView.findViewById(R.id.txtLibero4);
        txtLibero5 = (EditText) rootView.findViewById(R.id.txtLibero5);
        txtLibero6 = (EditText) rootView.findViewById(R.id.txtLibero6);
        txtLibero7 = (EditText) rootView.findViewById(R.id.txtLibero7);
        txtLibero8 = (EditText) rootView.findViewById(R.id.txtLibero8);
        txtLibero9 = (EditText) rootView.findViewById(R.id.txtLibero9);
        txtLibero10 = (EditText) rootView.findViewById(R.id.txtLibero10);

        txtAnnotazioni = (EditText) rootView.findViewById(R.id.txtAnnotazioni);

        // ogni campo aggiorna solo il proprio valore di currentRapportino
        txtLibero1.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                currentRapportino.libero1 = s.toString();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        txtLibero2.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                currentRapportino.libero2 = s.toString();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        txtLibero3.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                currentRapportino.libero3 = s.toString();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        txtLibero4.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                currentRapportino.libero4 = s.toString();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        txtLibero5.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                currentRapportino.libero5 = s.toString();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        txtLibero6.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                currentRapportino.libero6 = s.toString();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        txtLibero7.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                currentRapportino.libero7 = s.toString();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        txtLibero8.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                currentRapportino.libero8 = s.toString();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        txtLibero9.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                currentRapportino.libero9 = s.toString();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        txtLibero10.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                currentRapportino.libero10 = s.toString();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        txtAnnotazioni.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                currentRapportino.annotazioni = s.toString();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // The resource string holds the #NUM_DOCUMENTO# placeholder, which is replaced with the
        // rapportino's document number. refreshFields and refreshTitle build the title the same
        // way.
        String title = this.getString(R.string.rapportino_num_documento_x).replace("#NUM_DOCUMENTO#", currentRapportino.getNumDocumento());
        lblTitle.setText(title);

        // The customer labels are set only here, once per view. refreshFields does not touch them.
        lblRagioneSociale.setText(currentRapportino.ragioneSociale1);
        lblIndirizzo.setText(currentRapportino.indirizzo1);
        lblPaese.setText(currentRapportino.getPaeseCompleto());

        // A customer may have no contatto: an empty one hides all its labels.
        if (currentRapportino.contatto == null) currentRapportino.contatto = new Contatto();
        lblContattoNome.setText(currentRapportino.contatto.ca);
        lblContattoTelefono1.setText(currentRapportino.contatto.telefono);
        lblContattoTelefono2.setText(currentRapportino.contatto.telefono2);
        lblContattoTelefono3.setText(currentRapportino.contatto.telefono3);
        lblContattoEmail.setText(currentRapportino.contatto.email);

        // A missing or empty string hides the matching label instead of showing a blank line.
        lblContattoNome.setVisibility(!TextUtils.isEmpty(currentRapportino.contatto.ca) ? View.VISIBLE : View.GONE);
        lblContattoTelefono1.setVisibility(!TextUtils.isEmpty(currentRapportino.contatto.telefono) ? View.VISIBLE : View.GONE);
        lblContattoTelefono2.setVisibility(!TextUtils.isEmpty(currentRapportino.contatto.telefono2) ? View.VISIBLE : View.GONE);
        lblContattoTelefono3.setVisibility(!TextUtils.isEmpty(currentRapportino.contatto.telefono3) ? View.VISIBLE : View.GONE);
        lblContattoEmail.setVisibility(!TextUtils.isEmpty(currentRapportino.contatto.email) ? View.VISIBLE : View.GONE);

        // isLibera needs at least ten entries; index 0 drives txtLibero1 and index 9 drives
        // txtLibero10. A false entry removes the field from the layout with GONE.
        txtLibero1.setVisibility(auxData.modelloRapportino.isLibera[0] ? View.VISIBLE : View.GONE);
        txtLibero2.setVisibility(auxData.modelloRapportino.isLibera[1] ? View.VISIBLE : View.GONE);
        txtLibero3.setVisibility(auxData.modelloRapportino.isLibera[2] ? View.VISIBLE : View.GONE);
        txtLibero4.setVisibility(auxData.modelloRapportino.isLibera[3] ? View.VISIBLE : View.GONE);
        txtLibero5.setVisibility(auxData.modelloRapportino.isLibera[4] ? View.VISIBLE : View.GONE);
        txtLibero6.setVisibility(auxData.modelloRapportino.isLibera[5] ? View.VISIBLE : View.GONE);
        txtLibero7.setVisibility(auxData.modelloRapportino.isLibera[6] ? View.VISIBLE : View.GONE);
        txtLibero8.setVisibility(auxData.modelloRapportino.isLibera[7] ? View.VISIBLE : View.GONE);
        txtLibero9.setVisibility(auxData.modelloRapportino.isLibera[8] ? View.VISIBLE : View.GONE);
        txtLibero10.setVisibility(auxData.modelloRapportino.isLibera[9] ? View.VISIBLE : View.GONE);

        // The hint comes from descLibera at the same index as the visibility flag above, so each
        // shown field is labelled by the model.
        txtLibero1.setHint(auxData.modelloRapportino.descLibera[0]);
        txtLibero2.setHint(auxData.modelloRapportino.descLibera[1]);
        txtLibero3.setHint(auxData.modelloRapportino.descLibera[2]);
        txtLibero4.setHint(auxData.modelloRapportino.descLibera[3]);
        txtLibero5.setHint(auxData.modelloRapportino.descLibera[4]);
        txtLibero6.setHint(auxData.modelloRapportino.descLibera[5]);
        txtLibero7.setHint(auxData.modelloRapportino.descLibera[6]);
        txtLibero8.setHint(auxData.modelloRapportino.descLibera[7]);
        txtLibero9.setHint(auxData.modelloRapportino.descLibera[8]);
        txtLibero10.setHint(auxData.modelloRapportino.descLibera[9]);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Matches addDelegate in onCreate. After this the manager no longer holds a reference to
        // this fragment.
        super.onDestroy();
        webServiceManager.removeDelegate(this);
    }

    @Override
    public void onStart() {
        // With EventBus, registering a subscriber that has a sticky subscription delivers the
        // latest sticky SaveRapportinoEvent right away, so a save posted while this fragment was
        // stopped is applied as soon as it starts again.
        super.onStart();

        // registro per eventbus
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {

        super.onStop();

        // deregistro per eventbus
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void setupFragment(Bundle extras) {

        // riempio i campi secondo currentRapportino
        refreshFields();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens a date dialog on the stored document date. Unlike the time pickers there is no
     * fallback to today, so dataDocumento must not be null here.
     */
    private void openDatePicker(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentRapportino.dataDocumento);
        DatePickerDialog dialog = new DatePickerDialog(
                this.getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(
                            DatePicker view,
                            int year,
                            int month,
                            int day
                    ) {
                        // The picked values are turned into a Date by AltoUtil.getDate.
                        // refreshFields then redraws the date and the other fields from
                        // currentRapportino.
                        currentRapportino.dataDocumento = AltoUtil.getDate(year, month, day);
                        refreshFields();
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        dialog.show();
    }

    /**
     * Opens a 24-hour time dialog for the start of the first range. It starts from the stored
     * daOra1, or from the current time when none is set. Confirming stores the time and Clear
     * removes it. Either way the fields are redrawn and checkOre validates all four times.
     */
    private void openDaOra1TimePicker(){
        Calendar calendar = GregorianCalendar.getInstance();
        // Only the hour and minute of this Calendar are used to place the dialog's initial
        // position.
        calendar.setTime(currentRapportino.daOra1 != null ? currentRapportino.daOra1 : new Date());
        int hourNow = calendar.get(Calendar.HOUR_OF_DAY);
        int minsNow = calendar.get(Calendar.MINUTE);
        TimePickerDialog dialog = new TimePickerDialog(
                this.getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(
                            TimePicker timePicker,
                            int hours,
                            int minutes
                    ) {
                        try {
                            // The picked hour and minute are rendered as text and parsed back with
                            // HH:mm. A parse with only time fields gives a Date on 1 January 1970,
                            // so the getTime comparisons in checkOre compare only times of day.
                            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                            currentRapportino.daOra1 = timeFormat.parse(String.format("%2d:%2d", hours, minutes));
                            refreshFields();
                            // checkOre must come after the value is stored, because it reads all
                            // four times from currentRapportino and may recalculate the hours.
                            checkOre();
                        } catch (Exception ex) {
                        }
                    }
                },
                hourNow,
                minsNow,
                true
        );
        // Clear sets daOra1 to null. checkOre then marks daOra1 as an error, because the first
        // range is always required.
        dialog.setButton(TimePickerDialog.BUTTON_NEUTRAL, getString(R.string.clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentRapportino.daOra1 = null;
                refreshFields();
                checkOre();

            }
        });
        dialog.show();
    }

    /**
     * Same flow as openDaOra1TimePicker, for aOra1, the end of the first range. checkOre accepts
     * it only when it is later than daOra1.
     */
    private void openAOra1TimePicker(){
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(currentRapportino.aOra1 != null ? currentRapportino.aOra1 : new Date());
        int hourNow = calendar.get(Calendar.HOUR_OF_DAY);
        int minsNow = calendar.get(Calendar.MINUTE);
        TimePickerDialog dialog = new TimePickerDialog(
                this.getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(
                            TimePicker timePicker,
                            int hours,
                            int minutes
                    ) {
                        try {
                            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                            currentRapportino.aOra1 = timeFormat.parse(String.format("%2d:%2d", hours, minutes));
                            refreshFields();
                            checkOre();
                        } catch (Exception ex) {
                        }
                    }
                },
                hourNow,
                minsNow,
                true
        );
        dialog.setButton(TimePickerDialog.BUTTON_NEUTRAL, getString(R.string.clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentRapportino.aOra1 = null;
                refreshFields();
                checkOre();

            }
        });
        dialog.show();
    }

    /**
     * Same flow for daOra2, the start of the optional second range. When set, it must be later
     * than aOra1.
     */
    private void openDaOra2TimePicker(){
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(currentRapportino.daOra2 != null ? currentRapportino.daOra2 : new Date());
        int hourNow = calendar.get(Calendar.HOUR_OF_DAY);
        int minsNow = calendar.get(Calendar.MINUTE);
        TimePickerDialog dialog = new TimePickerDialog(
                this.getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(
                            TimePicker timePicker,
                            int hours,
                            int minutes
                    ) {
                        try {
                            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                            currentRapportino.daOra2 = timeFormat.parse(String.format("%2d:%2d", hours, minutes));
                            refreshFields();
                            checkOre();
                        } catch (Exception ex) {
                        }
                    }
                },
                hourNow,
                minsNow,
                true
        );
        dialog.setButton(TimePickerDialog.BUTTON_NEUTRAL, getString(R.string.clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentRapportino.daOra2 = null;
                refreshFields();
                checkOre();

            }
        });
        dialog.show();
    }

    /**
     * Same flow for aOra2, the end of the second range. When set, it must be later than daOra2,
     * and clearing it alone leaves the second range half filled, which checkOre flags.
     */
    private void openAOra2TimePicker(){
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(currentRapportino.aOra2 != null ? currentRapportino.aOra2 : new Date());
        int hourNow = calendar.get(Calendar.HOUR_OF_DAY);
        int minsNow = calendar.get(Calendar.MINUTE);
        TimePickerDialog dialog = new TimePickerDialog(
                this.getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(
                            TimePicker timePicker,
                            int hours,
                            int minutes
                    ) {
                        try {
                            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                            currentRapportino.aOra2 = timeFormat.parse(String.format("%2d:%2d", hours, minutes));
                            refreshFields();
                            checkOre();
                        } catch (Exception ex) {
                        }
                    }
                },
                hourNow,
                minsNow,
                true
        );
        dialog.setButton(TimePickerDialog.BUTTON_NEUTRAL, getString(R.string.clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentRapportino.aOra2 = null;
                refreshFields();
                checkOre();

            }
        });
        dialog.show();
    }

    /**
     * Shows the user's tipologieInterventi in a list dialog. Tapping an item stores its code in
     * currentRapportino.tipoIntervento and closes the dialog.
     */
    private void openTipoInterventoDialog(){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_spinner, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.create();

        final GenericListAdapter genericListAdapter = new GenericListAdapter(
                getContext(),
                webServiceManager.currentUser.auxData.tipologieInterventi,
                null,
                getString(R.string.tipo_intervento)
        );

        // Preselects the entry whose description matches the text now shown. That text was
        // produced by refreshFields from the stored code. The other two list dialogs do not
        // preselect.
        genericListAdapter.selectItemByDescription(txtTipoIntervento.getText().toString());

        ListView listView = (ListView) dialogView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TipoIntervento tipoIntervento = (TipoIntervento) genericListAdapter.getItem(position);
                // The code returned by getItemValue is stored, not the description. refreshFields
                // turns it back into a description with getTipoInterventoByCodice.
                currentRapportino.tipoIntervento = tipoIntervento.getItemValue();
                refreshFields();
                dialog.dismiss();
            }
        });

        // The adapter is set after the click listener. Both must be in place before showDialog
        // displays the list.
        listView.setAdapter(genericListAdapter);

        showDialog(dialog);

    }

    /**
     * Same list dialog flow for orariTecnici. The picked code goes into
     * currentRapportino.orarioTecnico, and no item is preselected.
     */
    private void openOrarioTecnicoDialog(){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_spinner, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.create();

        final GenericListAdapter genericListAdapter = new GenericListAdapter(
                getContext(),
                webServiceManager.currentUser.auxData.orariTecnici,
                null,
                getString(R.string.orario_tecnico)
        );

        ListView listView = (ListView) dialogView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrarioTecnico orarioTecnico = (OrarioTecnico) genericListAdapter.getItem(position);
                currentRapportino.orarioTecnico = orarioTecnico.getItemValue();
                refreshFields();
                dialog.dismiss();
            }
        });

        listView.setAdapter(genericListAdapter);

        showDialog(dialog);

    }

    /**
     * Same list dialog flow for dirittiChiamata. The picked code goes into
     * currentRapportino.dirittoChiamata, and no item is preselected.
     */
    private void openDirittoChiamataDialog(){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_spinner, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.create();

        final GenericListAdapter genericListAdapter = new GenericListAdapter(
                getContext(),
                webServiceManager.currentUser.auxData.dirittiChiamata,
                null,
                getString(R.string.diritto_chiamata)
        );

        ListView listView = (ListView) dialogView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DirittoChiamata dirittoChiamata = (DirittoChiamata) genericListAdapter.getItem(position);
                currentRapportino.dirittoChiamata = dirittoChiamata.getItemValue();
                refreshFields();
                dialog.dismiss();
            }
        });

        listView.setAdapter(genericListAdapter);

        showDialog(dialog);

    }

    /**
     * Redraws every editable field and the title from currentRapportino. The customer and contact
     * labels and the free field visibility are not redrawn. It needs the views from onCreateView.
     */
    public void refreshFields() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        // dataDocumento must be set, since it is formatted without a null check.
        txtData.setText(dateFormat.format(currentRapportino.dataDocumento));

        // Codes are turned into descriptions through auxData. An unknown or missing code gives
        // null, and the field is shown empty.
        TipoIntervento tipoIntervento = webServiceManager.currentUser.auxData.getTipoInterventoByCodice(currentRapportino.tipoIntervento);
        txtTipoIntervento.setText(tipoIntervento != null ? tipoIntervento.descrizione : null);

        OrarioTecnico orarioTecnico = webServiceManager.currentUser.auxData.getOrarioTecnicoByCodice(currentRapportino.orarioTecnico);
        txtOrarioTecnico.setText(orarioTecnico != null ? orarioTecnico.descrizione : null);

        DirittoChiamata dirittoChiamata = webServiceManager.currentUser.auxData.getDirittoChiamataByCodice(currentRapportino.dirittoChiamata);
        txtDirittoChiamata.setText(dirittoChiamata != null ? dirittoChiamata.descrizione : null);

        // Setting text on these EditTexts fires their watchers, which write the same value back
        // into currentRapportino. A null value becomes an empty string there.
        txtLibero1.setText(currentRapportino.libero1);
        txtLibero2.setText(currentRapportino.libero2);
        txtLibero3.setText(currentRapportino.libero3);
        txtLibero4.setText(currentRapportino.libero4);
        txtLibero5.setText(currentRapportino.libero5);
        txtLibero6.setText(currentRapportino.libero6);
        txtLibero7.setText(currentRapportino.libero7);
        txtLibero8.setText(currentRapportino.libero8);
        txtLibero9.setText(currentRapportino.libero9);
        txtLibero10.setText(currentRapportino.libero10);

        txtAnnotazioni.setText(currentRapportino.annotazioni);

        // A null time is shown as an empty field; otherwise only hours and minutes are shown, in
        // 24-hour format.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        txtDaOra1.setText(currentRapportino.daOra1 != null ? timeFormat.format(currentRapportino.daOra1) : null);
        txtAOra1.setText(currentRapportino.aOra1 != null ? timeFormat.format(currentRapportino.aOra1) : null);
        txtDaOra2.setText(currentRapportino.daOra2 != null ? timeFormat.format(currentRapportino.daOra2) : null);
        txtAOra2.setText(currentRapportino.aOra2 != null ? timeFormat.format(currentRapportino.aOra2) : null);

        String title = this.getString(R.string.rapportino_num_documento_x).replace("#NUM_DOCUMENTO#", currentRapportino.getNumDocumento());
        lblTitle.setText(title);

    }

    /**
     * Redraws only the title. onEvent uses it after the document number changes on save, so the
     * other fields are not overwritten.
     */
    public void refreshTitle() {
        String title = this.getString(R.string.rapportino_num_documento_x).replace("#NUM_DOCUMENTO#", currentRapportino.getNumDocumento());
        lblTitle.setText(title);
    }

    /**
     * Runs on the main thread, because it updates a view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(RapportinoFragment.SaveRapportinoEvent event){
        // The sticky event is left for RapportiniFragment, which reloads its list when it starts
        // again.
        // Only the document number and part are copied from the saved rapportino. Everything else
        // edited here is left as is.
        currentRapportino.numDocumento = event.rapportino.numDocumento;
        currentRapportino.parte = event.rapportino.parte;
        refreshTitle();
    }

    /**
     * Validates the four times, puts an error icon on each wrong field, and runs calcOre only when
     * all pass. Example: 08:00–12:00 plus 14:00–18:00 passes. With 08:00–12:00 and only daOra2 set
     * to 14:00, daOra2 passes but aOra2 fails. With daOra2 10:00, daOra2 fails because it is not
     * after 12:00. The result is the combined validity.
     */
    public boolean checkOre() {

        // setCompoundDrawables draws nothing without bounds, so the icon's bounds are set to its
        // minimum size before it is used.
        Drawable errorDrawable = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_textfield_nok_24dp, null);
        errorDrawable.setBounds(0, 0, errorDrawable.getMinimumWidth(), errorDrawable.getMinimumHeight());

        // The first range is required: daOra1 passes whenever it is set, and aOra1 passes only
        // when both are set and aOra1 is strictly later, so equal times fail.
        boolean isDaOra1Ok = currentRapportino.daOra1 != null;
        boolean isAOra1Ok = (
                (currentRapportino.daOra1 != null) &&
                (currentRapportino.aOra1 != null) &&
                (currentRapportino.aOra1.getTime() > currentRapportino.daOra1.getTime())
        );
        // The second range is optional. It passes when both ends are empty. Otherwise daOra2 must
        // be set and strictly after aOra1, so the two ranges cannot overlap or touch.
        boolean isDaOra2Ok = (
                (
                    (currentRapportino.daOra2 == null) &&
                    (currentRapportino.aOra2 == null)
                )
                ||
                (
                    (currentRapportino.daOra2 != null) &&
                    (currentRapportino.aOra1 != null) &&
                    (currentRapportino.daOra2.getTime() > currentRapportino.aOra1.getTime())
                )
        );
        // aOra2 passes when the second range is empty, or when both ends are set and aOra2 is
        // strictly later than daOra2.
        boolean isAOra2Ok = (
                (
                    (currentRapportino.daOra2 == null) &&
                    (currentRapportino.aOra2 == null)
                )
                ||
                (
                    (currentRapportino.daOra2 != null) &&
                    (currentRapportino.aOra2 != null) &&
                    (currentRapportino.aOra2.getTime() > currentRapportino.daOra2.getTime())
                )
        );

        // Passing null for the right drawable removes an error icon left by an earlier check.
        txtDaOra1.setCompoundDrawables(null, null, isDaOra1Ok ? null : errorDrawable, null);
        txtAOra1.setCompoundDrawables(null, null, isAOra1Ok ? null : errorDrawable, null);
        txtDaOra2.setCompoundDrawables(null, null, isDaOra2Ok ? null : errorDrawable, null);
        txtAOra2.setCompoundDrawables(null, null, isAOra2Ok ? null : errorDrawable, null);

        // All four checks must pass. The hours are recalculated only then, so invalid times never
        // change the row quantities.
        boolean isOreValide = isDaOra1Ok && isAOra1Ok && isDaOra2Ok && isAOra2Ok;

        if (isOreValide) {
            calcOre();
        }

        return isOreValide;

    }

    /**
     * Writes the worked hours, as computed by the rapportino, into the default row of the current
     * user and of each technician user, then posts the updated rapportino as a sticky event.
     */
    private void calcOre() {

        // getOreLavorate works from the times stored in currentRapportino, and checkOre has
        // already validated them. The result is narrowed to float to fit the row quantity.
        float oreLavorate = (float) currentRapportino.getOreLavorate();

        // getDefault may find no default row for a user. Those users are skipped instead of
        // getting a new row.
        RigaRapportino rigaRapportino = currentRapportino.getDefault(webServiceManager.currentUser);
        if (rigaRapportino != null) {
            rigaRapportino.quantita = oreLavorate;
        }

        // A null tecniciUsers list means only the current user's row is updated.
        if (webServiceManager.currentUser.auxData.tecniciUsers != null) {
            for (User tecnicoUser : webServiceManager.currentUser.auxData.tecniciUsers) {
                rigaRapportino = currentRapportino.getDefault(tecnicoUser);
                if (rigaRapportino != null) {
                    rigaRapportino.quantita = oreLavorate;
                }
            }
        }

        // Posted as sticky, so a subscriber that registers later still gets the latest rapportino.
        // Each new post replaces the previous sticky UpdateRapportinoEvent.
        EventBus.getDefault().postSticky(new RapportinoFragment.UpdateRapportinoEvent(currentRapportino));

    }

}
