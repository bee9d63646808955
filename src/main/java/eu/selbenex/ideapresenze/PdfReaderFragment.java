/*
 * Shows one PDF document in an AltoPdfReaderView, lets the user add signature bitmaps and delete
 * selected items, then renders the edited PDF to a file and uploads it through the shared
 * WebServiceManager; once the document has a URL it can be opened in an external viewer. The
 * DocumentoPdf from the fragment arguments is changed in place: rendering sets pdfFile, the upload
 * sets pdfBase64, and a successful upload callback copies the returned pdfUrl and writes the
 * object back into the arguments. Whether pdfUrl is empty decides which menu and bars
 * onCreateOptionsMenu shows, so invalidateOptionsMenu after the upload switches the screen from
 * signing to sharing. Signatures arrive as sticky EventBus events, so the fragment is registered
 * only between onStart and onStop.
 */
package eu.selbenex.ideapresenze;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privezo.alto.AltoAppCompatActivity;
import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;
import com.privezo.alto.pdfreader.AltoPdfReaderView;
import com.privezo.alto.pdfreader.EditableItemView;

import eu.selbenex.ideapresenze.ideaazienda.DocumentoPdf;
import eu.selbenex.ideapresenze.webservice.WebServiceAction;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PdfReaderFragment extends AltoFragment implements
                                AltoPdfReaderView.AltoPdfReaderViewListener,
                                WebServiceManager.WebServiceManagerDelegateDocumentoPdf {

    /**
     * Request code for the WRITE_EXTERNAL_STORAGE request made in setupFragment.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Kept after the first inflation so that onCreateView hands back the same view, with its
     * listeners and reader state, when the view is asked for again.
     */
    private View rootView;

    private WebServiceManager webServiceManager;

    private AltoPdfReaderView pdfReaderView;
    private ImageButton btnSign;
    private ImageButton btnDelete;
    private Button btnBackToList;
    private ProgressBar activityIndicator;
    private ViewGroup bottomBar;

    // Current documento pdf
    private DocumentoPdf documentoPdf;

    /**
     * Upload in flight, or null. Both upload callbacks compare against it, so results for other
     * actions that reach this shared delegate are ignored.
     */
    private WebServiceAction uploadDocumentoPdfAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get instance of WebServiceManager
        this.isRootFragment = true;
        // Registered here and removed in onDestroy, so upload callbacks keep arriving while the
        // fragment is stopped, as long as it has not been destroyed.
        webServiceManager = AppDelegate.getInstance().webServiceManager;
        webServiceManager.addDelegate(this);

        // The arguments must hold a DocumentoPdf under this key; PdfReaderActivity puts it there
        // before adding the fragment.
        documentoPdf = (DocumentoPdf) getArguments().getSerializable("documentoPdf");

        // Without this, onCreateOptionsMenu is not called and the toolbar would keep the previous
        // menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_pdf_reader, null);

        // Pdf reader view
        pdfReaderView = (AltoPdfReaderView) rootView.findViewById(R.id.pdfReaderView);
        pdfReaderView.addListener(this);

        // Button sign
        btnSign = (ImageButton) rootView.findViewById(R.id.btnSign);
        btnSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSignature();
            }
        });

        // Button delete
        btnDelete = (ImageButton) rootView.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is copied before the loop because deleteItem can change the
                // selected-items collection, and changing a collection while iterating over it
                // would break the loop.
                for (EditableItemView item: new ArrayList<>(pdfReaderView.getSelectedItems())) {
                    pdfReaderView.deleteItem(item);
                }
            }
        });

        // Activity indicator
        activityIndicator = (ProgressBar) rootView.findViewById(R.id.activityIndicator);
        // Hidden until renderPdf or uploadPdf starts work.
        activityIndicator.setVisibility(View.GONE);

        // Bottom bar
        bottomBar = (ViewGroup) rootView.findViewById(R.id.bottomBar);

        // Back to list button
        btnBackToList = (Button) rootView.findViewById(R.id.btnBackToList);
        btnBackToList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity in the task to the front
                // and finishes the activities above it, including this reader; the extra tells
                // MainActivity that the user is coming back from the PDF.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("isBackFromPdf", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // Gives the delete button its disabled look before any item is selected.
        refreshButtons();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Change toolbar title
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The title label belongs to the activity's toolbar, so it is set again each time this
        // menu is built.
        TextView lblTitle = (TextView) toolbar.findViewById(R.id.lblTitle);
        lblTitle.setText(getString(R.string.pdf_reader_fragment_title));

        // Cleared first so that items left by another fragment's menu are not mixed with this one.
        menu.clear();

        // Uploaded documents can be shared, the others can still be signed
        if ((documentoPdf.pdfUrl != null) && (documentoPdf.pdfUrl.length() > 0)) {
            inflater.inflate(R.menu.pdf_reader_fragment_right_menu_share, menu);
            bottomBar.setVisibility(View.GONE);
            btnBackToList.setVisibility(View.VISIBLE);
        } else {

            inflater.inflate(R.menu.pdf_reader_fragment_right_menu, menu);
            bottomBar.setVisibility(View.VISIBLE);
            btnBackToList.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.pdf_reader_action_render:
                // Starts the render, which is followed by the upload.
                renderPdf();
                break;

            case R.id.pdf_reader_action_share:
                openPdfExternal();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because SignatureEvent is sticky, a signature posted while SignatureFragment was on top
        // is delivered as soon as this registration happens.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addDelegate in onCreate.
        webServiceManager.removeDelegate(this);
    }

    @Override
    public void setupFragment(Bundle savedInstanceState) {

        // If recreating
        if (savedInstanceState != null) {
            Log.i("IPS","RESTORE SNAPSHOT");

            // Read snapshot from data retainer fragment
            AltoAppCompatActivity.DataRetainerFragment.Snapshot snapshot = (AltoAppCompatActivity.DataRetainerFragment.Snapshot) getDataRetainerFragment().snapshot.get("PdfReaderFragment__pdfReaderViewState");

            if (snapshot != null) {
                pdfReaderView.setStateSnapshot(snapshot);
            } else {
                // Null snapshot, force refresh of the pdf
                pdfReaderView.openPdf(documentoPdf.pdfFile);
            }

        } else {
            // Open pdf file in the pdf reader
            pdfReaderView.openPdf(documentoPdf.pdfFile);
        }

        // Check for WRITE_EXTERNAL_STORAGE permission. If not granted, request it from the user.
        if (    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

            // Request permission from user to allow WRITE_EXTERNAL_STORAGE
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Page changes need no handling on this screen.
     */
    @Override
    public void onPageChanged(int pageIndex) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The reader view state is stored in the retainer fragment and not in outState;
        // setupFragment reads it back after recreation.
        super.onSaveInstanceState(outState);

        // Save current pdf state as a snapshot to be retrieved in the setup after recreation.
        getDataRetainerFragment().snapshot.put("PdfReaderFragment__pdfReaderViewState", pdfReaderView.getStateSnapshot());
        Log.i("IPS","SAVE SNAPSHOT");
    }

    /**
     * Goto to the signature fragment
     */
    private void gotoSignature() {
        SignatureFragment signatureFragment = new SignatureFragment();
        // The signature does not come back as a return value; SignatureFragment posts a sticky
        // SignatureEvent that onEvent receives.
        pushFragment(signatureFragment, "signatureFragment", true);
    }

    /**
     * Event called by the SignatureFragment when its signature bitmap is created.
     * We must handle freeing the sticky signature event as soon as we are done with it.
     * @param signatureEvent SignatureFragment sticky event
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(SignatureFragment.SignatureEvent signatureEvent) {
        // The bitmap always goes on the page being shown, with fixed placement values.
        pdfReaderView.addBitmap(signatureEvent.bitmap, pdfReaderView.getCurrentPage(), 0.15F, 0.05F, 0);

        // Free the sticky event
        EventBus.getDefault().removeStickyEvent(signatureEvent);
    }

    @Override
    public void onItemSelectionChange() {
        refreshButtons();
    }

    private void refreshButtons() {
        // A null selection and an empty one both count as nothing selected. The delete button is
        // then disabled and drawn at half opacity.
        boolean hasSelectedItem = ((pdfReaderView.getSelectedItems() != null) && (pdfReaderView.getSelectedItems().size() > 0));

        btnDelete.setEnabled(hasSelectedItem);
        btnDelete.setAlpha(hasSelectedItem ? 1F : 0.5F);
    }

    /**
     * Rendering is followed by the upload. The indicator stays on across both steps and is hidden
     * by a render failure, by a failure to read the rendered file or by an upload callback.
     */
    private void renderPdf() {
        // The indicator stays visible through the render and the upload, and is hidden only on a
        // failure or in an upload callback.
        activityIndicator.setVisibility(View.VISIBLE);

        pdfReaderView.renderPdf(getContext(), new AltoPdfReaderView.RenderPdfListener() {
            @Override
            public void didRender(File pdfFile) {
                // Stored so that a later reopen without a snapshot shows the rendered file instead
                // of the original one.
                documentoPdf.pdfFile = pdfFile;

                // Send file over web service
                uploadPdf(pdfFile);
            }

            @Override
            public void didFailRenderPdf() {
                // Deactivate activity indicator
                activityIndicator.setVisibility(View.GONE);

                // Show failure toast
                AltoUtil.showToast(getContext(), getString(R.string.error_rendering_pdf), R.color.ipsColorRed);
            }
        });

    }

    private void uploadPdf(File pdfFile) {
        activityIndicator.setVisibility(View.VISIBLE);

        // Convert pdf from file to base64
        try {
            // Reads the whole file into memory in 1024-byte chunks until read returns -1. For
            // example, a 2500-byte file takes reads of 1024, 1024 and 452 bytes.
            InputStream inputStream = new FileInputStream(pdfFile);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            inputStream.close();
            byteBuffer.close();

            // Base64.DEFAULT breaks the encoded text into lines.
            documentoPdf.pdfBase64 = Base64.encodeToString(byteBuffer.toByteArray(), Base64.DEFAULT);

            // Call the web service to upload the file. We reuse the documento pdf object.
            uploadDocumentoPdfAction = webServiceManager.uploadDocumentoPdf(documentoPdf);

        } catch (Exception ex) {
            // Any exception while reading, encoding or starting the upload ends here, so no upload
            // action is stored and the indicator is hidden.
            activityIndicator.setVisibility(View.GONE);
            AltoUtil.showToast(getContext(), getString(R.string.error_sending_data), R.color.ipsColorRed);
        }
    }

    @Override
    public void didUploadDocumentoPdf(WebServiceAction action, ArrayList<DocumentoPdf> documentiPdf) {

        // The manager reports to every registered delegate, so a result for an action that this
        // fragment did not start is ignored.
        if (action != uploadDocumentoPdfAction) {
            return;
        }

        uploadDocumentoPdfAction = null;

        activityIndicator.setVisibility(View.GONE);

        // Only the URL of the first returned document is used. An empty list sets no URL and shows
        // no toast, so the menu stays in the signing state.
        if (documentiPdf.size() > 0) {
            // Set the url of the stored document
            documentoPdf.pdfUrl = documentiPdf.get(0).pdfUrl;

            // Store the updated documento in the fragment arguments
            getArguments().putSerializable("documentoPdf", documentoPdf);

            // Show toast
            AltoUtil.showToast(getContext(), "PDF caricato correttamente", R.color.ipsColorGreen);

            // Invalidate menu
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void didFailUploadDocumentoPdf(WebServiceAction action, AltoReturnCode altoReturnCode) {

        if (action != uploadDocumentoPdfAction) {
            return;
        }

        uploadDocumentoPdfAction = null;

        activityIndicator.setVisibility(View.GONE);

        // The failure is shown with the generic sending error, as for a local read failure.
        WebServiceManager.manageWebServiceFail(getContext(), altoReturnCode, getString(R.string.error_sending_data), null, true, false);
    }

    /**
     * Listing documents is not used on this screen.
     */
    @Override
    public void didGetDocumentiPdf(WebServiceAction action, ArrayList<DocumentoPdf> documentiPdf) {

    }

    @Override
    public void didFailGetDocumentiPdf(WebServiceAction action, AltoReturnCode altoReturnCode) {

    }

    /**
     * Upload progress is not shown; the indicator is indeterminate.
     */
    @Override
    public void didProgress(WebServiceAction webServiceAction, float progress) {

    }

    private void openPdfExternal() {
        try {
            // If no installed app can handle ACTION_VIEW for this URI, startActivity throws
            // ActivityNotFoundException, which is caught below and shown as a warning.
            Uri uri = Uri.parse(documentoPdf.pdfUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);

        } catch (Exception ex) {

            // Show error
            AltoUtil.showWarning(getActivity(), this.getResources().getString(R.string.error_opening_document));
        }
    }
}
