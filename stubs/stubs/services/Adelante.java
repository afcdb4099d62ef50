// Stands in for the Adelante card gateway (processor 1 of a POS config): a sale is one GET of
// its host URL with the card and amount in the query; the answer is key=value pairs joined by &.
package stubs.services;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import stubs.cards.Cards;

/**
 * Each sale is answered by the card host's rule (stubs.cards.Cards) on its cardno and amount
 * (minor units) and kept under data/adelante/&lt;mposid&gt;. An approval carries an authcode and
 * errorcode 0; a decline no authcode; a request without the account's credentials is refused.
 */
final class Adelante {
    private Adelante() {
    }

    static void install(final ServiceHost host) {
        final File dir = new File(host.data, "adelante");
        dir.mkdirs();
        host.on("/adelante", new ServiceHost.Service() {
            @Override
            public ServiceHost.Reply handle(ServiceHost.Request r) throws Exception {
                Map<String, String> q = r.query;
                String session = value(q, "sessionid"), pan = value(q, "cardno");
                if (value(q, "uid").length() == 0 || value(q, "accountid").length() == 0)
                    return ServiceHost.Reply.text(200, "sessionid=" + session + "&status=Error&errorcode=401&response=No account");
                long amount = Long.parseLong("0" + value(q, "amount").replaceAll("\\D", ""));
                if (pan.length() < 12)
                    return ServiceHost.Reply.text(200, "sessionid=" + session + "&status=Error&errorcode=14&response=Invalid card");
                String id = String.valueOf(System.currentTimeMillis() % 1000000000L) + (dir.list().length % 10);
                boolean approved = Cards.approves(amount, pan);
                Files.write(new File(dir, id).toPath(), (session + "\n" + amount + "\n" + (approved ? "approved" : "declined") + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                if (!approved)
                    return ServiceHost.Reply.text(200, "sessionid=" + session + "&status=Declined&errorcode=5&response=Do not honour&mposid=" + id
                            + "&cardno=" + Cards.mask(pan));
                return ServiceHost.Reply.text(200, "sessionid=" + session + "&status=Approved&authcode=" + Cards.authCode(amount, pan, session)
                        + "&errorcode=0&response=Approved&mposid=" + id + "&cardno=" + Cards.mask(pan));
            }
        });
    }

    /** A query value, empty when the request has none. */
    static String value(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null ? "" : v;
    }
}
