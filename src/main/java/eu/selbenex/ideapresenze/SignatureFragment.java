/*
 * Hosts a SignatureView drawing surface with a confirm button and a delete button. Confirming
 * posts the drawn bitmap as a sticky SignatureEvent on the default EventBus and then pops this
 * fragment by the tag "signatureFragment". Delete only clears the drawing. The drawn path survives
 * recreation: onSaveInstanceState stores it in the data-retainer fragment's snapshot map under
 * "SignatureFragment__path", and setupFragment reads it back from there.
 */
package eu.selbenex.ideapresenze;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.pdfreader.SignatureView;

import org.greenrobot.eventbus.EventBus;

public class SignatureFragment extends AltoFragment {

    /**
     * Carries the drawn signature. It is posted sticky, so it stays on the bus and also reaches
     * subscribers that register after the post.
     */
    public static class SignatureEvent {

        public Bitmap bitmap;

        public SignatureEvent(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

    }

    private View rootView;
    private SignatureView signatureView;
    private ImageButton btnConfirm;
    private ImageButton btnDelete;

    public SignatureFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated hierarchy is kept in rootView and returned again on later calls, so the
        // views and listeners are set up once per fragment instance.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_signature, null);

        signatureView = (SignatureView)rootView.findViewById(R.id.signatureView);

        btnConfirm = (ImageButton)rootView.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bitmap is taken before popFragment, while signatureView still holds the
                // drawing.
                EventBus.getDefault().postSticky(new SignatureEvent(signatureView.getBitmap()));
                popFragment("signatureFragment");
            }
        });

        btnDelete = (ImageButton)rootView.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        TextView lblTitle = (TextView) toolbar.findViewById(R.id.lblTitle);
        lblTitle.setText(getString(R.string.signature_fragment_title));

        // Clearing the menu leaves the toolbar with only the title set above and no action items.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setupFragment(Bundle savedInstanceState) {
        // Only a recreated fragment looks for a saved path. A missing entry leaves the view empty.
        if (savedInstanceState != null) {
            Path restoredPath = (Path) getDataRetainerFragment().snapshot.get("SignatureFragment__path");
            if (restoredPath != null) {
                signatureView.restorePath(restoredPath);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A Path is neither Parcelable nor Serializable, so it goes into the retainer's snapshot
        // map rather than the Bundle. The key must match the one read in setupFragment.
        getDataRetainerFragment().snapshot.put("SignatureFragment__path", signatureView.getNormalizedPath());
    }

}
