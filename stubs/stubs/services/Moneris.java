// Stands in for the Moneris hosted payment page (processor 2 of a POS config): the app opens the
// page of its host with the sale, the card is entered on it, and the answer page's script hands the
// host's result to the app (DriveLinQ.processPayment).
package stubs.services;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import stubs.cards.Cards;

/**
 * GET /moneris?store&amp;key&amp;order&amp;amount is the card form for the sale (a store and key are
 * needed); its Pay sends /moneris/pay with the amount (the passenger may add a tip), the card,
 * expiry, cardholder and zip. The card host's
 * rule (stubs.cards.Cards) decides on the card and amount; each sale is kept under
 * data/moneris/&lt;reference&gt;.
 */
final class Moneris {
    private Moneris() {
    }

    static void install(final ServiceHost host) {
        final File dir = new File(host.data, "moneris");
        dir.mkdirs();
        host.on("/moneris", new ServiceHost.Service() {
            @Override
            public ServiceHost.Reply handle(ServiceHost.Request r) throws Exception {
                Map<String, String> q = r.query;
                String order = Adelante.value(q, "order"), amount = Adelante.value(q, "amount");
                if (!r.path.endsWith("/pay")) {
                    if (Adelante.value(q, "store").length() == 0 || Adelante.value(q, "key").length() == 0)
                        return ServiceHost.Reply.html("<html><body><h3>Card payment</h3><p>No store for this page</p></body></html>");
                    return ServiceHost.Reply.html("<html><head><title>Card payment</title></head><body><h3>Card payment</h3>\n"
                            + "<p>Order " + html(order) + ": " + html(amount) + "</p>\n<form action=\"/moneris/pay\" method=\"get\">\n"
                            + "<input type=\"hidden\" name=\"store\" value=\"" + html(Adelante.value(q, "store")) + "\">"
                            + "<input type=\"hidden\" name=\"order\" value=\"" + html(order) + "\">"
                            + "\nAmount (tip included) <input name=\"amount\" value=\"" + html(amount) + "\">\n"
                            + "Card number <input name=\"card\"> Expiry (MMYY) <input name=\"expiry\">\n"
                            + "Cardholder <input name=\"holder\"> Zip <input name=\"zip\">\n"
                            + "<button type=\"submit\">Pay</button>\n</form></body></html>");
                }
                String pan = Adelante.value(q, "card").replaceAll("\\D", "");
                long cents = Long.parseLong("0" + amount.replaceAll("\\D", ""));
                boolean approved = pan.length() >= 12 && Cards.approves(cents, pan);
                String reference = String.valueOf(System.currentTimeMillis() % 1000000000L) + (dir.list().length % 10);
                Files.write(new File(dir, reference).toPath(), (order + "\n" + cents + "\n" + (approved ? "approved" : "declined") + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                String call = "DriveLinQ.processPayment('" + (approved ? "00" : "05") + "','"
                        + (approved ? Cards.authCode(cents, pan, order) : "") + "','" + reference + "','credit','"
                        + Cards.mask(pan) + "','" + js(Adelante.value(q, "expiry")) + "','" + js(Adelante.value(q, "holder")) + "','"
                        + js(Adelante.value(q, "zip")) + "','" + (approved ? "approved" : "declined") + "','" + js(amount) + "');";
                return ServiceHost.Reply.html("<html><head><title>Card payment</title></head><body><h3>"
                        + (approved ? "Approved" : "Declined") + "</h3>\n<script>\n" + call + "\n</script>\n</body></html>");
            }
        });
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** s inside a JS string in single quotes, with no parentheses (the answer is one call). */
    private static String js(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'").replaceAll("[()<>]", "");
    }
}
