/*
 * Root fragment of RapportinoActivity: shows the report in two tabs, testata and righe, and runs
 * the options menu actions that save the report and open its PDF through the shared
 * WebServiceManager. Requests are asynchronous: each start stores the returned WebServiceAction,
 * and the delegate callbacks ignore any action that is not the stored one, then clear it and hide
 * the progress bar. currentRapportino comes from the arguments or saved state, is replaced by the
 * server copy after a save and by a sticky UpdateRapportinoEvent, which is forwarded to the righe
 * tab. The static RapportinoActivity.canBack is set and cleared here to decide whether back asks
 * for confirmation.
 */
package eu.selbenex.ideapresenze;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;
import com.privezo.alto.AltoViewPager;

import eu.selbenex.ideapresenze.ideaazienda.DocumentoPdf;
import eu.selbenex.ideapresenze.ideaazienda.Rapportino;
import eu.selbenex.ideapresenze.webservice.WebServiceAction;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RapportinoFragment extends AltoFragment implements WebServiceManager.WebServiceManagerDelegateRapportino, WebServiceManager.WebServiceManagerDelegateDocumentoPdf {

    private View rootView;

    private AltoViewPager viewPager;
    private TabLayout tabLayout;

    private RapportinoTestataFragment rapportinoTestataFragment;
    private RapportinoRigheFragment rapportinoRigheFragment;

    private ProgressBar activityIndicator;

    private WebServiceManager webServiceManager;
    private WebServiceAction saveRapportinoAction;
    private WebServiceAction getDocumentoPdfAction;

    private Rapportino currentRapportino;

    public RapportinoFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isRootFragment=true;

        // Arguments are read only on first creation; after a restore setupFragment takes
        // currentRapportino from the saved state instead.
        if (savedInstanceState == null) {
            currentRapportino = (Rapportino)getArguments().getSerializable("currentRapportino");
        }

        webServiceManager = AppDelegate.getInstance().webServiceManager;
        // The WebServiceManager is shared through AppDelegate and can report actions started by
        // other delegates, which is why every callback below compares the action with the one this
        // fragment stored.
        webServiceManager.addDelegate(this);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and the same instance is returned on later calls, so the pager
        // and its tab fragments survive view recreation.
        if (rootView != null) { return rootView; }

        rootView = inflater.inflate(R.layout.fragment_rapportino, null);

        this.viewPager = (AltoViewPager)rootView.findViewById(R.id.viewpager);
        this.tabLayout = (TabLayout)rootView.findViewById(R.id.tabs);

        tabLayout.setupWithViewPager(viewPager);

        activityIndicator = rootView.findViewById(R.id.activityIndicator);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The title goes into the activity toolbar's lblTitle; the menu is cleared first so items
        // inflated by other fragments do not remain.
        Toolbar toolbar = this.getActivity().findViewById(R.id.toolbar);
        TextView lblTitle = toolbar.findViewById(R.id.lblTitle);
        lblTitle.setText(getString(R.string.rapportino_fragment_title));
        menu.clear();
        inflater.inflate(R.menu.rapportino_fragment_right_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Saving needs rapportinoTestataFragment, which setupViewPager creates, and is only
        // attempted when its checkOre passes; otherwise a red toast is shown.
        if (id == R.id.rapportino_action_save) {
            if (rapportinoTestataFragment.checkOre()) {
                this.saveRapportino();
            }
            else {
                AltoUtil.showToast(getContext(), getString(R.string.invalid_form), R.color.ipsColorRed);
            }
        }
        if (id == R.id.rapportino_action_open_pdf) {
            // A positive numDocumento is taken to mean the report has already been saved; before
            // that the user is told to save first.
            if (currentRapportino.numDocumento.intValue() > 0) {
                this.getDocumentoPdf();
            }
            else {
                AltoUtil.showToast(getContext(), getString(R.string.rapportino_save_before_display_pdf), R.color.ipsColorRed);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop, so a sticky UpdateRapportinoEvent posted
        // while stopped is delivered as soon as the fragment starts again.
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
        // The delegate stays registered until onDestroy, so web service callbacks can arrive while
        // the fragment is stopped.
        webServiceManager.removeDelegate(this);
    }

    @Override
    public void setupFragment(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentRapportino = (Rapportino)savedInstanceState.getSerializable("currentRapportino");
        }
        // Runs with or without saved state; the pager either reuses the restored tab fragments or
        // makes new ones.
        setupViewPager(viewPager, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each tab fragment is stored only if currently added; setupViewPager reads them back
        // under the same keys.
        if (rapportinoTestataFragment != null && rapportinoTestataFragment.isAdded()) {
            getActivity().getSupportFragmentManager().putFragment(outState, "rapportinoTestataFragment", rapportinoTestataFragment);
        }
        if (rapportinoRigheFragment != null && rapportinoRigheFragment.isAdded()) {
            getActivity().getSupportFragmentManager().putFragment(outState, "rapportinoRigheFragment", rapportinoRigheFragment);
        }

        outState.putSerializable("currentRapportino", currentRapportino);
    }

    private void setupViewPager(AltoViewPager viewPager, Bundle savedInstanceState) {

        viewPager.setPagingEnabled(false);

        // A limit of 3 covers both pages, so neither tab is destroyed when off screen and the
        // righe tab can always receive updateRapportino.
        viewPager.setOffscreenPageLimit(3);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        // After a restore the existing tab instances are looked up rather than created again.
        if(savedInstanceState != null){
            this.rapportinoTestataFragment =  (RapportinoTestataFragment) getChildFragmentManager().getFragment(savedInstanceState, "rapportinoTestataFragment");
            this.rapportinoRigheFragment =  (RapportinoRigheFragment) getChildFragmentManager().getFragment(savedInstanceState, "rapportinoRigheFragment");
        }
        else{
            this.rapportinoTestataFragment =  new RapportinoTestataFragment();
            this.rapportinoRigheFragment =  new RapportinoRigheFragment();
        }

        // Insertion order fixes the page positions: testata is page 0, righe page 1.
        adapter.addFragment(this.rapportinoTestataFragment, getString(R.string.rapportino_tab_testata_title));
        adapter.addFragment(this.rapportinoRigheFragment, getString(R.string.rapportino_tab_righe_title));

        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps two parallel lists where index i holds both a page fragment and its tab title;
     * addFragment must be called for every page before the adapter is set on the pager.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

    }

    /// REGION Save data
    private void saveRapportino(){
        activityIndicator.setVisibility(View.VISIBLE);
        // The returned action is kept so didSaveRapportino and didFailSaveRapportino can recognise
        // their own request.
        this.saveRapportinoAction = webServiceManager.saveRapportino(currentRapportino);
        // Set when the save starts; didFailSaveRapportino clears it, so back asks again after a
        // failed save.
        RapportinoActivity.canBack = true;
    }

    @Override
    public void didSaveRapportino(WebServiceAction action, Rapportino rapportino) {
        // Callbacks for actions this fragment did not start, or that already completed, are
        // dropped.
        if (action != this.saveRapportinoAction) {
            return;
        }
        this.saveRapportinoAction = null;

        activityIndicator.setVisibility(View.GONE);

        // The server copy replaces the local one; it carries the document number shown in the
        // toast and later checked before opening the PDF.
        this.currentRapportino = rapportino;

        String messageTitle = getString(R.string.rapportino_saved_num_doc_x);
        // Fills the placeholder in the string resource, for example numDocumento 42 turns
        // "#NUM_DOCUMENTO#" into "42".
        messageTitle = messageTitle.replace("#NUM_DOCUMENTO#", String.valueOf(this.currentRapportino.numDocumento));

        AltoUtil.showToast(getContext(), messageTitle, R.color.ipsColorGreen);

        // Posted sticky so a subscriber that registers later still receives the most recent saved
        // report.
        EventBus.getDefault().postSticky(new SaveRapportinoEvent(this.currentRapportino));
    }

    @Override
    public void didFailSaveRapportino(WebServiceAction action, AltoReturnCode errorCode) {
        if (action != this.saveRapportinoAction) {
            return;
        }
        this.saveRapportinoAction = null;

        activityIndicator.setVisibility(View.GONE);
        // A failed save clears canBack, so leaving the screen asks for confirmation again.
        RapportinoActivity.canBack = false;

        WebServiceManager.manageWebServiceFail(getContext(), errorCode, getString(R.string.error_sending_data), null, true, false);
    }

    //REGION Get documentoPdf
    public void getDocumentoPdf(){
        activityIndicator.setVisibility(View.VISIBLE);
        // The PDF is looked up by document number, parte, client code and document type of the
        // current report.
        this.getDocumentoPdfAction = webServiceManager.getDocumentiPdf(currentRapportino.numDocumento, currentRapportino.parte, currentRapportino.codiceCliente, currentRapportino.tipoDocumento);

    }

    /**
     * The PDF delegate interface also declares progress and upload callbacks; this fragment only
     * fetches PDFs and leaves these empty.
     */
    @Override
    public void didProgress(WebServiceAction action, float progressPercentual) {

    }

    @Override
    public void didUploadDocumentoPdf(WebServiceAction action, ArrayList<DocumentoPdf> documentoPdfList) {

    }

    @Override
    public void didFailUploadDocumentoPdf(WebServiceAction action, AltoReturnCode errorCode) {

    }

    @Override
    public void didGetDocumentiPdf(WebServiceAction action, ArrayList<DocumentoPdf> documentoPdfList) {
        if (action != this.getDocumentoPdfAction) {
            return;
        }
        this.getDocumentoPdfAction = null;

        activityIndicator.setVisibility(View.GONE);

        // After a successful PDF fetch, back no longer asks for confirmation.
        RapportinoActivity.canBack = true;

        // Only the first returned document is opened; an empty list just hides the progress bar.
        if (documentoPdfList.size() > 0) {
            gotoDocumentoPdf(documentoPdfList.get(0));
        }
    }

    @Override
    public void didFailGetDocumentiPdf(WebServiceAction action, AltoReturnCode errorCode) {
        if (action != this.getDocumentoPdfAction) {
            return;
        }
        this.getDocumentoPdfAction = null;

        activityIndicator.setVisibility(View.GONE);

        WebServiceManager.manageWebServiceFail(getContext(), errorCode, getString(R.string.error_retrieving_data), null, true, false);
    }

    /**
     * Copies the bundled asset sample.pdf into the cache directory on first use, then opens
     * PdfReaderActivity with that File as the "pdfFile" extra; any error is only logged.
     */
    private void gotoTestDocumentoPdf(){
        Context context = getContext();
        try {
            File pdfFile = new File(context.getCacheDir(), "sample.pdf");

            if (!pdfFile.exists()){
                InputStream asset = context.getAssets().open("sample.pdf");
                FileOutputStream output = new FileOutputStream(pdfFile);
                final byte[] buffer = new byte[1024];
                int size;
                while ((size = asset.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                }
                asset.close();
                output.close();
            }

            Intent intent = new Intent(getActivity(), PdfReaderActivity.class);
            intent.putExtra("pdfFile", pdfFile);
            startActivity(intent);
        }
        catch (Exception e){
            Log.e("IPS", e.toString());
        }
    }

    private void gotoDocumentoPdf(DocumentoPdf documentoPdf) {

        // One cache file per document number, for example numDocumento 42 writes cache/pdf42.pdf,
        // overwritten on each fetch.
        String filename = "pdf" + documentoPdf.numDocumento + ".pdf";
        documentoPdf.pdfFile = new File(getContext().getCacheDir(), filename);

        try {
            // Malformed Base64 raises IllegalArgumentException, which the catch below turns into
            // the same error toast as a write failure.
            byte[] data = Base64.decode(documentoPdf.pdfBase64, Base64.DEFAULT);
            FileOutputStream fos = new FileOutputStream(documentoPdf.pdfFile);
            try {
                fos.write(data);
                fos.flush();
            } finally {
                fos.close();
            }

            Intent intent = new Intent(getActivity(), PdfReaderActivity.class);
            // The reader receives the whole DocumentoPdf with pdfFile now pointing at the decoded
            // file.
            intent.putExtra("documentoPdf", documentoPdf);
            startActivity(intent);

        } catch (Exception e){
            AltoUtil.showToast(getContext(), getString(R.string.error_retrieving_data), R.color.ipsColorRed);
        }
    }
    //endregion

    //region Eventbus
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateRapportinoEvent event) {
        // rapportinoRigheFragment must already exist, so setupViewPager has to have run before the
        // event is delivered.
        this.currentRapportino = event.rapportino;
        rapportinoRigheFragment.updateRapportino(this.currentRapportino);
        // The sticky event is removed once handled so it is not applied again at the next onStart.
        EventBus.getDefault().removeStickyEvent(event);
    }


    public static class UpdateRapportinoEvent {
        Rapportino rapportino;
        public UpdateRapportinoEvent(Rapportino rapportino) {
            this.rapportino = rapportino;
        }
    }

    /**
     * Non-static inner class, so each event also holds a reference to the posting fragment.
     */
    public class SaveRapportinoEvent {
        Rapportino rapportino;
        public SaveRapportinoEvent(Rapportino rapportino) {
            this.rapportino = rapportino;
        }
    }

    //endregion

    public Rapportino getCurrentRapportino() {
        // RapportinoRigheFragment reads this in onCreate and onCreateView and works on the same
        // Rapportino object.
        return currentRapportino;
    }
}
