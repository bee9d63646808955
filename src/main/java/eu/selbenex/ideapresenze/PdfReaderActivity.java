package eu.selbenex.ideapresenze;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.privezo.alto.AltoAppCompatActivity;

import eu.selbenex.ideapresenze.ideaazienda.DocumentoPdf;

/**
 * Hosts a single PdfReaderFragment for the DocumentoPdf passed in the "documentoPdf" intent extra.
 */
public class PdfReaderActivity extends AltoAppCompatActivity {
    private Toolbar toolbar;

    // Current documento pdf
    DocumentoPdf documentoPdf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_reader);

        // If Android killed my app, reboot from scratch.
        if (this.checkIfAndroidKilledMyApp()) {
            super.onCreate(null);
            AppDelegate.getInstance().init(getApplicationContext());
            // The rest of the setup is skipped, including reading the intent extra.
            return;
        }

        // Get current documento from the intent extras
        documentoPdf = (DocumentoPdf) getIntent().getExtras().getSerializable("documentoPdf");

        // Create the toolbar
        createActionBar();

        // Go back without asking for confirmation
        backWithoutAsk = true;

        setupActivity(savedInstanceState);
    }

    /**
     * Create the application actionbar.
     */
    private void createActionBar() {
        // Add the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title stays empty because the fragment writes its own title into the toolbar's
        // lblTitle view.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    /**
     * Setup the activity callbacks
     * @param savedInstanceState bundle saved in case of restore
     */
    private void setupActivity(Bundle savedInstanceState) {
        // Only on first creation: on recreation the fragment manager restores the existing
        // fragment, and adding another one would stack a duplicate.
        if (savedInstanceState == null) {
            gotoPdfReader();
        }
    }

    /**
     * Shows the pdf reader fragment in the activity placeholder.
     */
    private void gotoPdfReader() {
        PdfReaderFragment pdfReaderFragment = new PdfReaderFragment();

        // Add to current documento
        Bundle args = new Bundle();
        args.putSerializable("documentoPdf", documentoPdf);
        pdfReaderFragment.setArguments(args);

        gotoFragment(pdfReaderFragment, "pdfReaderFragment", false);
    }

}
