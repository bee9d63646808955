/*
 * Builds a sectioned list from the rows of a report. The constructor and updateData both pass the
 * rows to createDataStructure, which splits them by isFuoriMagazzino into an activities section
 * and an articles section. Each section starts with a header item and holds either its rows or a
 * single placeholder item. getView reads each ListItem's itemType to choose one of four row
 * layouts and fill it. The add buttons on the header rows report clicks to the listener registered
 * through setListener.
 */
package eu.selbenex.ideapresenze.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import eu.selbenex.ideapresenze.R;
import eu.selbenex.ideapresenze.ideaazienda.RigaRapportino;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class RigheRapportinoListAdapter extends BaseAdapter {
    Context context;
    private ArrayList<ListItem> listItems;
    /**
     * Static, so all instances share it, and each constructor call reassigns it from the context
     * passed to that constructor.
     */
    private static LayoutInflater inflater;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Held weakly, so the adapter does not keep the listener alive; once the listener is
     * collected, the get() checks in the click handlers let clicks pass with no effect.
     */
    private WeakReference<RigheRapportinoListAdapterListener> weakListener;

    /**
     * These values go into ListItem.itemType; getView matches types 1, 2, 3, 5 and 6 explicitly
     * and sends any other value, including 4, to the article-row branch.
     */
    public static final int kItemType_Header_Attivita = 1;
    public static final int kItemType_Header_Articoli = 2;
    public static final int kItemType_Riga_Attivita = 3;
    public static final int kItemType_Riga_Articolo = 4;
    public static final int kItemType_No_Attivita = 5;
    public static final int kItemType_No_Articolo = 6;

    public RigheRapportinoListAdapter(Context context, ArrayList<RigaRapportino> righeRapportino) {
        // createDataStructure uses neither context nor inflater, so it can run before either is
        // assigned.
        this.createDataStructure(righeRapportino);
        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updateData(ArrayList<RigaRapportino> righeRapportino) {

        // The item list is rebuilt from scratch, and notifyDataSetChanged makes the list query
        // getCount and getView again.
        this.createDataStructure(righeRapportino);
        this.notifyDataSetChanged();
    }

    public void setListener(RigheRapportinoListAdapterListener listener) {

        this.weakListener = new WeakReference<RigheRapportinoListAdapterListener>(listener);
    }

    @Override
    public int getCount() {
        // Headers and placeholders are counted too, so the count is never below 4; for example, 2
        // activities and no articles give 1 + 2 + 1 + 1 = 5.
        return this.listItems.size();
    }

    @Override
    public ListItem getItem(int position) {
        return this.listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so the same row can get a different id after updateData.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        ListItem listItem = this.listItems.get(position);

        if (listItem.itemType == RigheRapportinoListAdapter.kItemType_Header_Attivita || listItem.itemType == RigheRapportinoListAdapter.kItemType_Header_Articoli) {

            // A recycled row is kept only if its tag names this layout; a newly inflated row is
            // tagged so that the next reuse check can recognise it.
            if (vi == null || (vi.getTag() != null && !vi.getTag().equals("row_riga_rapportino_header")))  {
                vi = inflater.inflate(R.layout.row_riga_rapportino_header, null);
                vi.setTag("row_riga_rapportino_header");
            }

            TextView lblHeader = (TextView) vi.findViewById(R.id.lblHeader);
            lblHeader.setText(this.context.getString(listItem.itemType == RigheRapportinoListAdapter.kItemType_Header_Attivita ? R.string.section_attivita : R.string.section_articoli));

            ImageButton btnAdd = (ImageButton) vi.findViewById(R.id.btnAdd);
            // Listeners are set again on every bind because a recycled header row may serve either
            // section.
            btnAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (weakListener.get() != null) {

                        weakListener.get().didClickAdd();
                    }
                }
            });

            ImageButton btnAddTecnico = (ImageButton) vi.findViewById(R.id.btnAddTecnico);
            btnAddTecnico.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (weakListener.get() != null) {

                        weakListener.get().didClickAddTecnico();
                    }
                }
            });
            // Visibility is set on every bind, not only at inflation, because the same header view
            // can be reused for the articles header, where this button must be hidden.
            btnAddTecnico.setVisibility(listItem.itemType == RigheRapportinoListAdapter.kItemType_Header_Attivita ? View.VISIBLE : View.GONE);
        }
        else if (listItem.itemType == RigheRapportinoListAdapter.kItemType_No_Attivita || listItem.itemType == RigheRapportinoListAdapter.kItemType_No_Articolo) {

            if (vi == null || (vi.getTag() != null && !vi.getTag().equals("row_no_result")))  {
                vi = inflater.inflate(R.layout.row_no_result, null);
                vi.setTag("row_no_result");
            }

            TextView lblNoResult = (TextView) vi.findViewById(R.id.lblTitle);
            lblNoResult.setText(this.context.getString(listItem.itemType == RigheRapportinoListAdapter.kItemType_No_Attivita ? R.string.no_attivita : R.string.no_articoli));
        }
        else if (listItem.itemType == RigheRapportinoListAdapter.kItemType_Riga_Attivita) {

            if (vi == null || (vi.getTag() != null && !vi.getTag().equals("row_riga_rapportino_attivita")))  {
                vi = inflater.inflate(R.layout.row_riga_rapportino_attivita, null);
                vi.setTag("row_riga_rapportino_attivita");
            }

            RigaRapportino riga = listItem.riga;

            TextView lblCodice = (TextView) vi.findViewById(R.id.lblCodice);
            TextView lblDescrizione = (TextView) vi.findViewById(R.id.lblDescrizione);
            TextView lblQta = (TextView) vi.findViewById(R.id.lblQta);
            TextView lblTecnico = (TextView) vi.findViewById(R.id.lblTecnico);

            lblCodice.setText(riga.articolo);
            lblDescrizione.setText(riga.descrizione);
            // Hours are shown with three decimals in the default locale; a quantity of 1.5 shows
            // as "H. 1.500", or "H. 1,500" in an Italian locale.
            lblQta.setText(String.format(Locale.getDefault(),"H. %.3f", riga.quantita.floatValue()));
            lblTecnico.setText(riga.tecnico);

            // Stripes follow the absolute list position, which includes headers and placeholders;
            // the first activity sits at position 1, so it gets the white background.
            vi.setBackgroundResource(position % 2 == 0 ? R.color.ipsColorLightGray : R.color.ipsColorWhite);
        }
        else {

            if (vi == null || (vi.getTag() != null && !vi.getTag().equals("row_riga_rapportino_articolo")))  {
                vi = inflater.inflate(R.layout.row_riga_rapportino_articolo, null);
                vi.setTag("row_riga_rapportino_articolo");
            }

            RigaRapportino riga = listItem.riga;

            TextView lblCodice = (TextView) vi.findViewById(R.id.lblCodice);
            TextView lblDescrizione = (TextView) vi.findViewById(R.id.lblDescrizione);
            TextView lblQta = (TextView) vi.findViewById(R.id.lblQta);

            lblCodice.setText(riga.articolo);
            lblDescrizione.setText(riga.descrizione);
            // The unit of measure is the prefix; for example, unitaMisura "KG" with quantity 2
            // gives "KG. 2.000".
            lblQta.setText(String.format(Locale.getDefault(), "%s. %.3f", riga.unitaMisura, riga.quantita.floatValue()));

            vi.setBackgroundResource(position % 2 == 0 ? R.color.ipsColorLightGray : R.color.ipsColorWhite);
        }

        return vi;
    }

    /**
     * Input order is kept within each section; rows with isFuoriMagazzino true become activities
     * and all other rows become articles.
     */
    private void createDataStructure(ArrayList<RigaRapportino> righeRapportino) {

        //Dividiamo in 2 array righe articoli e righe attività
        ArrayList<RigaRapportino> righeAttivita = new ArrayList<RigaRapportino>();
        ArrayList<RigaRapportino> righeArticoli = new ArrayList<RigaRapportino>();
        Iterator<RigaRapportino> iterator = righeRapportino.iterator();

        while(iterator.hasNext()) {

            RigaRapportino riga = iterator.next();
            if (riga.isFuoriMagazzino) {

                righeAttivita.add(riga);
            }
            else {

                righeArticoli.add(riga);
            }
        }

        // A new list replaces the old one rather than being cleared, so ListItem objects returned
        // by earlier getItem calls still refer to the old rows.
        this.listItems = new ArrayList<ListItem>();

        //Attivita
        this.listItems.add(new ListItem(RigheRapportinoListAdapter.kItemType_Header_Attivita, null));
        // An empty section gets a placeholder item so that its header never stands alone.
        if (righeAttivita.size() == 0) {

            this.listItems.add(new ListItem(RigheRapportinoListAdapter.kItemType_No_Attivita, null));
        }
        else {

            iterator = righeAttivita.iterator();

            while(iterator.hasNext()) {

                this.listItems.add(new ListItem(RigheRapportinoListAdapter.kItemType_Riga_Attivita, iterator.next()));
            }
        }

        //Articoli
        this.listItems.add(new ListItem(RigheRapportinoListAdapter.kItemType_Header_Articoli, null));
        if (righeArticoli.size() == 0) {

            this.listItems.add(new ListItem(RigheRapportinoListAdapter.kItemType_No_Articolo, null));
        }
        else {

            iterator = righeArticoli.iterator();

            while(iterator.hasNext()) {

                this.listItems.add(new ListItem(RigheRapportinoListAdapter.kItemType_Riga_Articolo, iterator.next()));
            }
        }
    }

    /**
     * riga is null for header and placeholder items and is set only for the two row types.
     */
    public class ListItem {
        public int itemType;
        public RigaRapportino riga;

        public ListItem(int type, RigaRapportino riga) {

            this.itemType = type;
            this.riga = riga;
        }
    }

    /**
     * didClickAdd can come from either header's add button; didClickAddTecnico comes only from the
     * activities header, because the button is hidden on the articles header.
     */
    public interface RigheRapportinoListAdapterListener {
        public void didClickAdd();
        public void didClickAddTecnico();
    }
}
