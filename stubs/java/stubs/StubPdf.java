/*
 * Stand-in for the company web service and the attendance cloud: a stub for local runs and
 * tests, not the real server.
 */
package stubs;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** Renders a stored report as a plain A4 PDF (Apache PDFBox), one text line after another. */
final class StubPdf {
    private static final float MARGIN = 50;
    private static final float LEADING = 16;

    static byte[] render(JSONObject r) throws IOException, JSONException {
        List<String> lines = new ArrayList<>();
        lines.add("Rapportino n. " + r.get("NumDocumento") + r.getString("Parte"));
        lines.add("Data: " + LocalDateTime.parse(r.getString("DataDocumento"), StubData.SERVER_DATE)
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")));
        lines.add("Cliente: " + r.optString("RagSoc1") + " (cod. " + r.get("CodiceCliente") + ")");
        lines.add("Indirizzo: " + r.optString("Indirizzo1") + ", " + r.optString("CAP") + " "
                + r.optString("Paese1") + " (" + r.optString("Provincia1") + ")");
        lines.add("Tecnico: " + r.optString("Tecnico") + " " + r.optString("NomeUtente"));
        lines.add("Tipo intervento: " + r.optString("TipoIntervento"));
        lines.add("Orario: " + r.optString("OraInizio1") + "-" + r.optString("OraFine1")
                + "  " + r.optString("OraInizio2") + "-" + r.optString("OraFine2"));
        lines.add("Annotazioni: " + r.optString("Annotazioni"));
        lines.add("");
        lines.add("Righe:");
        for (Object o : StubData.each(r.getJSONArray("RapportinoRighe"))) {
            JSONObject row = (JSONObject) o;
            lines.add(row.optString("Articolo") + " " + row.optString("Variante") + "  " + row.optString("Descrizione")
                    + "  " + row.get("Quantita") + " " + row.optString("UnitaMis") + "  " + row.optString("Note"));
        }

        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPageContentStream text = null;
            float y = 0;
            for (int i = 0; i < lines.size(); i++) {
                if (text == null || y < MARGIN) {
                    if (text != null)
                        text.close();
                    PDPage page = new PDPage(PDRectangle.A4);
                    doc.addPage(page);
                    text = new PDPageContentStream(doc, page);
                    y = page.getMediaBox().getHeight() - MARGIN;
                }
                text.beginText();
                text.setFont(i == 0 ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, i == 0 ? 16 : 11);
                text.newLineAtOffset(MARGIN, y);
                text.showText(printable(lines.get(i)));
                text.endText();
                y -= i == 0 ? 2 * LEADING : LEADING;
            }
            text.close();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** The standard font writes Latin-1 only: other characters become '?', long lines are cut. */
    private static String printable(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray())
            b.append((c >= 0x20 && c < 0x7F) || (c >= 0xA0 && c <= 0xFF) ? c : '?');
        return b.length() > 95 ? b.substring(0, 95) : b.toString();
    }
}
