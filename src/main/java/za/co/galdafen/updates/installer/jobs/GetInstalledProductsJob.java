package za.co.galdafen.updates.installer.jobs;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import za.co.galdafen.updates.xml.Product;
import za.co.galdafen.updates.xml.ProductInfo;
import za.co.galdafen.utils.Utils;

/**
 * Reads the record of installed products, installed.xml in the installation folder:
 * <pre>
 * &lt;products&gt;
 *   &lt;product id="..." type="DATABASE" version="3.2.1" build="120"/&gt;
 * &lt;/products&gt;
 * </pre>
 */
public class GetInstalledProductsJob {

    static final String INSTALLED_FILE = "installed.xml";

    private final File installFolder;

    /**
     * @param installFolder the folder holding installed.xml; null for the application folder.
     */
    public GetInstalledProductsJob(File installFolder) {
        this.installFolder = installFolder;
    }

    /**
     * @return what is installed of the product with the given id and type, or null when none is
     *         recorded.
     */
    public ProductInfo getInstalledInfo(Product product) throws IOException {
        // A null folder means the application folder. The file is read again on every call, so
        // later changes to it are seen.
        File file = new File(installFolder == null ? Utils.getApplicationFolder() : installFolder, INSTALLED_FILE);
        // With no installed.xml nothing counts as installed: this returns null rather than
        // failing.
        if (!file.exists()) {
            return null;
        }
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (Exception e) {
            throw new IOException("Failed to read " + file.getAbsolutePath(), e);
        }
        // This finds product elements at any depth, in document order. When two share an id and
        // type, the first one wins.
        NodeList products = document.getElementsByTagName("product");
        for (int i = 0; i < products.getLength(); i++) {
            Element element = (Element) products.item(i);
            // getAttribute returns "" for a missing attribute. The type must be set, and is
            // matched by constant name, e.g. "DATABASE".
            if (element.getAttribute("id").equals(product.getProductId())
                && element.getAttribute("type").equals(product.getType().name())) {
                // A missing or empty build gives a null build number. Non-numeric text throws
                // NumberFormatException, not IOException.
                String build = element.getAttribute("build");
                return new ProductInfo(element.getAttribute("id"), element.getAttribute("version"),
                    build.length() == 0 ? null : Integer.valueOf(build));
            }
        }
        return null;
    }
}
