/*
 * Command-line check of the vCard code. It loads metadata through MetaBase from a Config built
 * from system properties. Each argument is then read as a UTF-8 file, parsed by VCardParser into a
 * VDataBuilder, and its parse time printed in nanoseconds. The first node is wrapped in a VCard,
 * and its organisation, email and cell number are printed. Finally it builds a card in memory and
 * prints it composed as vCard 3.0.
 */
package za.co.pelvito.vcard;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import za.co.pelvito.meta.MetaBase;
import za.co.pelvito.util.Config;
import za.co.pelvito.util.Log;

public class Test {

    /**
     * args' = [<file>|<file-list>]
     */
    public static void main(String[] args) {
        try {
            long time = System.currentTimeMillis();
            Config config = new Config(System.getProperties());
            new MetaBase(config)
                .addMetaURI("file:///example/dev.core/head/xml/core.xml;file:///example/dev.app/head/xml/app.xml");
            for (String arg: args) {
                time = System.currentTimeMillis();
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(arg), "UTF-8"));
                String line = "", 
                       vcard = "";
                while ((line = reader.readLine()) != null)
                    vcard += line + "\n";
                reader.close();
                // Taken just before parsing, so the printed time covers only the parser.
                time = System.nanoTime();
                VCardParser parser = new VCardParser();
                VDataBuilder vdBuilder = new VDataBuilder();
                boolean parsed = parser.parse(vcard, "UTF-8", vdBuilder);
                System.out.println("Parsed VCard: " + (System.nanoTime() - time) + "ns");
                // The exception is caught below, so one unparsable file also stops all remaining
                // files and the in-memory card.
                if (!parsed)
                    throw new VCardException("Could not parse vCard file: " + arg);
                // Only the first card in a file is used; a file yielding no node makes get(0)
                // throw.
                VCard vcard_ = new VCard(vdBuilder.vNodeList.get(0));
                // The cast selects the array-typed overload and passes no parameter types.
                System.out.println("Org:  " + vcard_.getValue("ORG", (String[])null));
                System.out.println("EMail: " + vcard_.getEMail());
                System.out.println("Cell:  " + vcard_.getTelCell());
            }
            // Builds a card in memory and prints it encoded as vCard 3.0.
            VCard vcard_ = new VCard();
            vcard_.setTelCell("0115550100");
            vcard_.addProperty("TEL", new String[] {"CELL", "PREF"}, "0115550101", null);
            vcard_.setEmail("user@mail.example");
            vcard_.setProperty("ORG", (String[])null, "Example Corp", null);
            System.out.println(new VCardComposer().createVCard(vcard_.getVCardNode(), VCard.VERSION_VCARD30_INT));
        } catch (Exception e) {
            // Every failure, including I/O and parse errors, ends up logged here and main returns
            // normally.
            Log.Error(e);
        }
    }

}
