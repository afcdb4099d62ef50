// Stands in for the CMT payment host (card authorisation over HTTPS): authorize, reverse and
// timeoutReversal of the fleet and merchant APIs, under /cmt/<version>/.
package stubs.services;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.cards.Cards;

/**
 * Each sale is answered by the card host's rule (stubs.cards.Cards) on the card of its account
 * number or track 2 and its amount, and kept under data/cmt/&lt;transactionId&gt; with its
 * reference, so a void (reverse) or a timeout reversal finds it. responseCode 1 is an approval or
 * a done reversal; 2 a decline; 3 a reversal of nothing.
 */
final class Cmt {
    /** While the host is down its requests get no answer. */
    static volatile boolean down;
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9.]+)|true|false)");

    private Cmt() {
    }

    static void install(final ServiceHost host) {
        final File dir = new File(host.data, "cmt");
        dir.mkdirs();
        host.on("/cmt/", new ServiceHost.Service() {
            @Override
            public ServiceHost.Reply handle(ServiceHost.Request r) throws Exception {
                if (down)
                    return null;
                if (!r.method.equals("POST"))
                    return ServiceHost.Reply.json(405, "{\"responseCode\":\"405\",\"responseMessage\":\"POST only\"}");
                if (r.path.endsWith("/authorize"))
                    return authorize(dir, r.body);
                if (r.path.endsWith("/reverse"))
                    return reverse(dir, field(r.body, "transactionId"), false);
                if (r.path.endsWith("/timeoutReversal"))
                    return reverse(dir, byReference(dir, field(r.body, "customerReferenceNumber")), true);
                return ServiceHost.Reply.json(404, "{\"responseCode\":\"404\",\"responseMessage\":\"No such service\"}");
            }
        });
    }

    private static ServiceHost.Reply authorize(File dir, String body) throws Exception {
        String pan = field(body, "accountNumber");
        if (pan.length() == 0)
            pan = Cards.panOfTrack2(field(body, "track2Data"));
        long amount = Long.parseLong("0" + field(body, "amount").replaceAll("\\..*", ""));
        String reference = field(body, "customerReferenceNumber");
        if (pan.length() < 12)
            return ServiceHost.Reply.json(200, "{\"responseCode\":\"4\",\"responseMessage\":\"Invalid card data\"}");
        if (!Cards.approves(amount, pan))
            return ServiceHost.Reply.json(200, "{\"responseCode\":\"2\",\"responseMessage\":\"Declined\"}");
        String id = String.valueOf(System.currentTimeMillis() % 1000000000L) + (dir.list().length % 10);
        Files.write(new File(dir, id).toPath(), (reference + "\n" + amount + "\napproved\n").getBytes(StandardCharsets.UTF_8));
        return ServiceHost.Reply.json(200, "{\"responseCode\":\"1\",\"responseMessage\":\"Approved\",\"authorizationCode\":\""
                + Cards.authCode(amount, pan, reference) + "\",\"transactionId\":\"" + id + "\",\"amount\":\"" + amount
                + "\",\"cardType\":\"" + Cards.scheme(pan) + "\"}");
    }

    /** Reverses the kept sale id once; a timeout reversal of a sale never approved is acknowledged. */
    private static ServiceHost.Reply reverse(File dir, String id, boolean timeout) throws Exception {
        File sale = new File(dir, id);
        if (id.length() == 0 || !sale.isFile())
            return ServiceHost.Reply.json(200, timeout ? "{\"responseCode\":\"1\",\"responseMessage\":\"Nothing to reverse\"}"
                    : "{\"responseCode\":\"3\",\"responseMessage\":\"No such transaction\"}");
        String[] kept = new String(Files.readAllBytes(sale.toPath()), StandardCharsets.UTF_8).split("\n");
        if (kept.length > 2 && kept[2].equals("reversed"))
            return ServiceHost.Reply.json(200, "{\"responseCode\":\"3\",\"responseMessage\":\"Already reversed\"}");
        Files.write(sale.toPath(), (kept[0] + "\n" + kept[1] + "\nreversed\n").getBytes(StandardCharsets.UTF_8));
        return ServiceHost.Reply.json(200, "{\"responseCode\":\"1\",\"responseMessage\":\"Reversed\",\"transactionId\":\"" + id
                + "\",\"amount\":\"" + kept[1] + "\"}");
    }

    /** The id of the kept sale with this customer reference, or "". */
    private static String byReference(File dir, String reference) throws Exception {
        for (File f : dir.listFiles())
            if (reference.length() > 0 && new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).startsWith(reference + "\n"))
                return f.getName();
        return "";
    }

    /** The value of a top-level string or number field of a JSON body, or "". */
    static String field(String json, String name) {
        for (Matcher m = FIELD.matcher(json); m.find(); )
            if (m.group(1).equals(name))
                return m.group(3) != null ? m.group(3).replace("\\/", "/").replace("\\\"", "\"") : m.group(4) != null ? m.group(4) : "";
        return "";
    }
}
