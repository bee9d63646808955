/*
 * Shows a history of attendance entries in a list, with a single placeholder row when the list is
 * null or empty. getCount, getItem, getItemId and getView all test the same null-or-empty
 * condition, so the single placeholder position maps to a null item with id -1. getView formats
 * each entry's start and end times, and uses a shorter form that shows only the direction and the
 * start time for cloud punches.
 */
package eu.selbenex.ideapresenze.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.selbenex.ideapresenze.R;
import eu.selbenex.ideapresenze.ideaazienda.RigaPresenza;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class StoricoAttivitaListAdapter extends BaseAdapter {
    Context context;
    /**
     * This is a raw list; getView casts every element to RigaPresenza.
     */
    private ArrayList righePresenze;
    private LayoutInflater inflater;

    public StoricoAttivitaListAdapter(Context context, ArrayList righe)
    {
        this.context = context;
        this.righePresenze = righe;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updateData(ArrayList righe)
    {
        // The caller's list is stored as is, without a copy, so later changes to that list show up
        // at the next redraw.
        this.righePresenze = righe;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        int count = 0;
        if (this.righePresenze != null)
        {
            count = this.righePresenze.size();
        }

        // When there is no data, a count of 1 leaves room for the placeholder row.
        if (count > 0)
            return count;
        else
            return 1;
    }

    @Override
    public Object getItem(int position)
    {
        if (this.righePresenze != null && this.righePresenze.size() > 0)
            return this.righePresenze.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position)
    {
        if (this.righePresenze != null && this.righePresenze.size() > 0)
            return position;
        else
            return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        if (this.righePresenze != null && this.righePresenze.size() > 0)
        {
            if (vi ==null || (vi.getTag() != null && !vi.getTag().equals("row_storico_attivita")))  {
                vi = inflater.inflate(R.layout.row_storico_attivita, null);
                vi.setTag("row_storico_attivita");
            }

            RigaPresenza presenza = (RigaPresenza)this.righePresenze.get(position);
            // New formatters are created for each row and use the default locale and time zone.
            SimpleDateFormat sdfData = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat sdfOra = new SimpleDateFormat("HH:mm");

            // Both the start and end dates are formatted before the open-entry check, so dataFine
            // is read even for entries whose end is then blanked.
            String dataInizio = sdfData.format(presenza.dataInizio);
            String oraInizio = sdfOra.format(presenza.dataInizio);
            String dataFine = sdfData.format(presenza.dataFine);
            String oraFine = sdfOra.format(presenza.dataFine);

            if (presenza.isTimbrataIpsAttendantCloud)
            {
                TextView lblDate = (TextView) vi.findViewById(R.id.lblDate);
                // A cloud punch shows only its direction text followed by the start time, for
                // example the direction and then "08:30".
                lblDate.setText(String.format("%s %s", presenza.versoTimbrataIpsAttendantCloud, oraInizio));

                TextView lblUnitaLavorativa = (TextView) vi.findViewById(R.id.lblUnitaLavorativa);
                TextView lblAttivita = (TextView) vi.findViewById(R.id.lblAttivita);

                lblUnitaLavorativa.setVisibility(View.GONE);
                lblAttivita.setVisibility(View.GONE);
            }
            else
            {
                // A same-day entry from 08:00 to 12:00 shows "<date> E: 08:00 - U: 12:00"; an
                // entry from 22:00 to 06:00 the next day shows "<start date> E: 22:00 - U: <end
                // date> U: 06:00".
                if (!dataInizio.equals(dataFine))
                    dataFine = String.format("%s U: %s", dataFine, oraFine);
                else
                    dataFine = oraFine;

                if (presenza.flagTimbrataAperta)
                    dataFine = "";

                TextView lblDate = (TextView) vi.findViewById(R.id.lblDate);
                lblDate.setText(String.format("%s E: %s - U: %s", dataInizio, oraInizio, dataFine));

                TextView lblUnitaLavorativa = (TextView) vi.findViewById(R.id.lblUnitaLavorativa);
                TextView lblAttivita = (TextView) vi.findViewById(R.id.lblAttivita);

                lblUnitaLavorativa.setText(presenza.descrizioneUnitaLavorativa);
                lblAttivita.setText(presenza.descrizioneAttivita);
                // A recycled row may come from a cloud punch, which hid both labels.
                lblUnitaLavorativa.setVisibility(View.VISIBLE);
                lblAttivita.setVisibility(View.VISIBLE);

            }

            // Rows alternate between gray and white by position, starting with gray at position 0.
            vi.setBackgroundResource(position % 2 == 0 ? R.color.ipsColorGrayRow : R.color.ipsColorWhite);

        }
        else
        {
            // The placeholder is inflated anew each time and convertView is not reused here.
            vi = inflater.inflate(R.layout.row_no_result, null);
            vi.setTag("row_no_result");

            TextView lblTitle = (TextView) vi.findViewById(R.id.lblTitle);
            lblTitle.setText(context.getString(R.string.no_attivita_storico));
        }

        return vi;
    }
}
