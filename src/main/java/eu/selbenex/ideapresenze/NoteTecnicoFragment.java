/*
 * Lets the user type a note for the RigaPresenza passed in its arguments, then registers a stamp
 * for that row. Each click on Timbra copies the note into notaTecnico and calls timbra, which
 * zeroes latitudineOut and longitudineOut, shows the spinner, cancels any pending request and
 * keeps the new action in registraTimbrataAction. The registraTimbrata callbacks handle only that
 * action: success shows a toast and pops to the root fragment, while failure shows a dialog whose
 * retry button calls timbra again. The other delegate methods are empty because this fragment
 * starts no other kind of request.
 */
package eu.selbenex.ideapresenze;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;

import eu.selbenex.ideapresenze.ideaazienda.RigaPresenza;
import eu.selbenex.ideapresenze.webservice.WebServiceAction;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;

// =====================================================================================================================
public class NoteTecnicoFragment extends AltoFragment implements WebServiceManager.WebServiceManagerDelegateTimbrate
{
    // Variables
    private View rootView;
    private Button btnTimbra;
    private ProgressBar activityIndicator;
    /**
     * Editable, unlike the read-only note on NoteSedeFragment; its text goes to the server only
     * when Timbra is clicked.
     */
    private EditText txtNote;

    private WebServiceManager                       webServiceManager;
    private WebServiceAction                        registraTimbrataAction;
    /**
     * Read from the "currentRigaPresenza" argument in onCreate, then changed in place by the click
     * listener and by timbra.
     */
    private RigaPresenza                            currentRigaPresenza;

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Current
        this.currentRigaPresenza = (RigaPresenza)getArguments().getSerializable("currentRigaPresenza");
        // Managers
        AppDelegate appDelegate = AppDelegate.getInstance();
        this.webServiceManager = appDelegate.webServiceManager;
        // Registered for the fragment's whole life; the pairing removeDelegate is in onDestroy.
        this.webServiceManager.addDelegate(this);
        // Setup Menu
        this.setHasOptionsMenu(true);
    }
    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Root
        if (this.rootView != null)
            return this.rootView;
        // Cached, so the listener is attached only once per fragment instance.
        this.rootView = inflater.inflate(R.layout.note_tecnico_fragment, null);

		// ---------------------------------------------------
        // Views
        // ---------------------------------------------------
        this.txtNote = (EditText)this.rootView.findViewById(R.id.txtNote);
        this.btnTimbra = (Button)this.rootView.findViewById(R.id.btnTimbra);
        this.activityIndicator = (ProgressBar)this.rootView.findViewById(R.id.activityIndicator);

		// ---------------------------------------------------
        // Setup
        // ---------------------------------------------------
        this.btnTimbra.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
	            // The note is copied only on click. A retry from the failure dialog calls timbra
	            // directly, so it resends the text captured at the last click even if the field
	            // was edited since.
	            currentRigaPresenza.notaTecnico = txtNote.getText().toString();
                timbra();
            }
        });

        // Ritorno
        return this.rootView;
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void setupFragment(Bundle fragmentData)
    {
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        Toolbar toolbar = (Toolbar)(getActivity()).findViewById(R.id.toolbar);
        TextView lblTitle = (TextView)toolbar.findViewById(R.id.lblTitle);
        lblTitle.setText(getString(R.string.note_tecnico_fragment_title));
        // Only cleared and not inflated, so this screen shows no items in the right-side menu.
        menu.clear();
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.main_action_logout)
            ((MainActivity)getActivity()).logout();
        return super.onOptionsItemSelected(item);
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Paired with addDelegate in onCreate.
        this.webServiceManager.removeDelegate(this);
    }

    // =====================================================================================================================
    // Delegate registra timbrate
	// =====================================================================================================================

	// -------------------------------------------------------------------------------------------------------------------
	@Override
	public void didProgress(WebServiceAction action, float perc)
	{
	}

    //-------------------------------------------------------------------------------------------------------------------
    private void timbra()
    {
        // Coordinate attuali
        this.currentRigaPresenza.latitudineOut = 0;
        // This screen sets the Out coordinates, where NoteSedeFragment sets the In ones; both are
        // reset to 0 on every send, retries included.
        this.currentRigaPresenza.longitudineOut = 0;
        // Process
        this.activityIndicator.setVisibility(View.VISIBLE);
        if (this.registraTimbrataAction != null)
            this.webServiceManager.cancelAction(this.registraTimbrataAction);
        this.registraTimbrataAction = this.webServiceManager.registraTimbrata(this.currentRigaPresenza);
    }

    //-------------------------------------------------------------------------------------------------------------------
    private void gotoAttivita(RigaPresenza rigaPresenza)
    {
        // Setup Fragment
        AttivitaFragment fragmentAttivita = new AttivitaFragment();
        // - Arguments
        Bundle args = new Bundle();
        args.putSerializable("currentRigaPresenza", rigaPresenza);
        fragmentAttivita.setArguments(args);

        // Go
        this.pushFragment(fragmentAttivita, "attivitaFragment", true);
    }

	// -------------------------------------------------------------------------------------------------------------------
	@Override public void didRegistraTimbrata(WebServiceAction action)
	{
		// Replies for any other action, including a request cancelled in timbra, are ignored.
		if (this.registraTimbrataAction != action)
			return;
		this.registraTimbrataAction = null;
		// INVISIBLE keeps the spinner's space in the layout.
		this.activityIndicator.setVisibility(View.INVISIBLE);

		// Toast
		AltoUtil.showToast(this.getContext(), this.getString(R.string.timbrata_registrata), R.color.ipsColorGreen);

		// Go to root
		this.popToRoot();
	}

	// -------------------------------------------------------------------------------------------------------------------
	@Override public void didFailRegistraTimbrata(WebServiceAction action, AltoReturnCode altoReturnCode)
	{
		if (this.registraTimbrataAction != action)
			return;
		this.registraTimbrataAction = null;
		this.activityIndicator.setVisibility(View.INVISIBLE);

		// Message
		AlertDialog.Builder customBuilder = new AlertDialog.Builder(this.getContext());
		// The custom dialog is handed to manageWebServiceFail with the return code. Its retry
		// button resends the same row through timbra, and its cancel button only closes the
		// dialog.
		customBuilder.setMessage(null).setPositiveButton(this.getString(R.string.retry), new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// timbra replaces registraTimbrataAction, so the next reply is matched against the
				// retried request.
				timbra();
			}
		}).setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		// Message
		this.addDialog(WebServiceManager.manageWebServiceFail(getContext(),
				altoReturnCode,
				getString(R.string.error_registra_timbrata),
				null,
				false,
				false,
				customBuilder.create()));
	}

	// -------------------------------------------------------------------------------------------------------------------
	@Override public void didRegistraTimbrataIpsAttendantCloud(WebServiceAction action)
	{
	}

	// -------------------------------------------------------------------------------------------------------------------
	@Override public void didFailRegistraTimbrataIpsAttendantCloud(WebServiceAction action, AltoReturnCode altoReturnCode)
	{
	}

	// -------------------------------------------------------------------------------------------------------------------
    @Override
    public void didAttivaTimbrate(WebServiceAction action)
    {
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void didAttivaTimbrate(WebServiceAction action, RigaPresenza rigaPresenza)
    {
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void didFailAttivaTimbrate(WebServiceAction action, AltoReturnCode altoReturnCode)
    {
    }
}
