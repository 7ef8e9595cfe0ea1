/*
 * Resolves dotted variable keys such as "patient.contacts.line1" into values and display text for
 * one view of interaction data. A key's first segment names an object held by an InteractionNode,
 * and each later segment is read through a bean getter, a "name[n]" array element, or a computed
 * "name()" function handled in invokeFunction. When a segment has more path after it, the value is
 * placed on a child node and the rest is handed to the provider registered for that view, or to a
 * fresh instance. getText then formats the result with a pattern taken from setFormat overrides or
 * the view's metadata. The IMeta used by setView is fetched lazily through the cached reactor.
 */
package za.co.galdafen.variables;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.co.galdafen.account.Account;
import za.co.galdafen.common.Address;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.oaf.variables.VariableProvider;
import za.co.galdafen.oaf.variables.VariablesManager;
import za.co.galdafen.patient.ContactDetails;
import za.co.galdafen.patient.ExtendedContactDetails;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.IMeta;
import za.co.pelvito.IReactor;
import za.co.pelvito.imeta.IMetaNode;

public class GenericVariableProvider implements VariableProvider {
	private static final Logger LOG = Logger.getLogger(GenericVariableProvider.class.getName());

	private static final String SYSTEM_INFO = "systeminfo";
	private static final String PATIENT = "patient";
	private static final String PRACTICE = "practice";
	private static final String ACCOUNT = "account";
	private static final String CONTACT_DETAILS = "contacts";
	private static final String EXTENDED_CONTACT_DETAILS = "extendedContactDetails";
	private static final String SCRIPT_ITEM = "scriptItem";
	private static final String SCRIPT = "script";
	private static final String MEMBERSHIP_DETAILS = "membershipDetails";

	private static final String PATIENT_AGE = "age";
	private static final String SCRIPT_ITEM_SCRIPTNO = "scriptNo()";
	private static final String SCRIPT_ITEM_SCHEDULE = "schedule()";
	private static final String SCRIPT_ITEM_DOSAGELABELPT1 = "dosageLabelPT1()";
	private static final String SCRIPT_ITEM_DOSAGELABELPT2 = "dosageLabelPT2()";
	private static final String SELF = "isMainMemberSelf()";
	private static final String OPTION_WORKMANSCOMP = "optionWorkmansComp()";

	/**
	 * Resolved in the constructor from the running Application, so an instance can only be built
	 * once that application has an object container.
	 */
	final IObjectContainer container;

	private IReactor reactor;
	private IMeta meta;
	private IMetaNode view;
	/**
	 * Format patterns set through setFormat, keyed exactly as getFormatPattern is asked; these
	 * take precedence over the metadata "format" attribute.
	 */
	private HashMap<String, String> formats = new HashMap<String, String>();
	/**
	 * Matches "name[n]" with a decimal index, for example "phones[2]", giving group 1 "phones" and
	 * group 2 "2".
	 */
	private static final Pattern ARRAY_PATTERN = Pattern.compile("([\\w_]+)\\[(\\d+)]");

	public GenericVariableProvider() {
		container = Application.getInstance().getManager(IObjectContainer.class);
	}

	/**
	 * Returns a new provider on each call, not a shared one, so view and format settings are never
	 * shared between callers.
	 */
	public final static GenericVariableProvider getInstance() {
		return new GenericVariableProvider();
	}

	/**
	 * Must be called before labels, descriptions or metadata formats are looked up, because
	 * getMetaNode searches below this view node.
	 */
	public void setView(String string) {
		try {
			view = getMeta().getMetaNode(string);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String getLabel(String name) {
		return getMetaNode(name).getCaption();
	}

	/**
	 * Lookup failures are logged and turned into null, so callers such as getLabel must cope with
	 * a missing node.
	 */
	private IMetaNode getMetaNode(String key) {
		try {
			return VariablesMetaData.getInstance().getMetaNode(view, key);
		} catch (Exception e) {
			LogUtils.logThrowable(Level.WARNING, e);
		}
		return null;
	}

	public String getText(String key) {
		return getText(key, Application.getInstance().getCurrentNode());
	}

	public String getText(String key, InteractionNode node) {
		return getText(key, node, null);
	}

	/**
	 * Only the first dot splits the key: "patient.contacts.line1" gives the root "patient" and the
	 * path "contacts.line1". The full key is still used to find the format pattern, and a null
	 * value yields null rather than the text "null".
	 */
	public String getText(String key, InteractionNode node, String format) {
		try {
			String[] tokens = key.split("\\.", 2);

			String path = tokens.length > 1 ? tokens[1] : null;
			Object value = getValue(node, tokens[0], path);
			if (value == null)
				return null;
			Format f = getFormat(key, value, format);

			return f == null ? value.toString() : f.format(value);
		} catch (SecurityException e) {
			LogUtils.logException(e);
		} catch (IllegalArgumentException e) {
			LogUtils.logException(e);
		} catch (IllegalAccessException e) {
			LogUtils.logException(e);
		} catch (InvocationTargetException e) {
			LogUtils.logException(e);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private <T> T getValue(InteractionNode node, String viewNode, String path) throws IllegalAccessException, InvocationTargetException {
		T value = (T) node.get(viewNode);
		return getValue(node, viewNode, path, value);
	}

	@SuppressWarnings("unchecked")
	private <T> T getValue(InteractionNode node, String viewNode, String path, Object value) throws IllegalAccessException, InvocationTargetException {
		if (value == null || path == null)
			return (T) value;
		int index = path.indexOf(".");
		String var = index == -1 ? path : path.substring(0, index);
		// When more segments follow, the path keeps its first segment because the child provider
		// reads that segment back as the attribute stored on the child node. For example,
		// "contacts.line1" stays whole, then the child node looks up "contacts" and reads "line1".
		path = index == -1 ? null : path;
		Object returnValue = null;

		String _var = var.trim();
		var = _var;
		// Segments ending in "()" are computed by invokeFunction and never descend further.
		if (var.endsWith("()")) {
			returnValue = invokeFunction(viewNode, var, value, node);
		} else {
			int i = 0;
			boolean isArray = var.endsWith("]");
			if (isArray) {
				Matcher m = ARRAY_PATTERN.matcher(var);
				if (m.matches()) {
					var = m.group(1);
					// The index in the key counts from one, so "phones[2]" reads array element 1,
					// and an index past the end gives null.
					i = Integer.valueOf(m.group(2)) - 1;
				}
			}

			Method method = getMethod(value, var);
			if (method != null) {
				returnValue = method.invoke(value);
				if (isArray && returnValue != null && returnValue.getClass().isArray()) {
					returnValue = (Array.getLength(returnValue) > i ? Array.get(returnValue, i) : null);
				}
			}

			if (returnValue != null) {
				if (path != null) {
					// The metadata node of the current view supplies, through its id, the view
					// name of the next provider.
					IMetaNode viewNodeMeta = getMetaNode(viewNode);
					// TODO look into this situation here to be sure that it is
					// legitimate
					if (viewNodeMeta == null) {
						if (LOG.isLoggable(Level.WARNING)) {
							LOG.warning(String.format("Cannot find metanode for key '%s'", viewNode));
						}
						// With assertions off, no value is returned for this path.
						assert (false);
						return null;
					}
					String nextViewNode = viewNodeMeta.id();

					VariablesManager mgr = Application.getInstance().getManager(VariablesManager.class);
					VariableProvider provider = mgr.getVariableProvider(nextViewNode);
					if (provider == null) {
						provider = new GenericVariableProvider();
						provider.setView(nextViewNode);
					}

					// The child node holds the intermediate value only during the nested lookup
					// and is removed from the parent afterwards.
					InteractionNode childNode = node.getNode(var);
					childNode.putAttribute(_var, returnValue);
					returnValue = provider.getValue(path, childNode);
					node.remove(childNode);
				}
			}
		}
		return (T) returnValue;
	}

	/**
	 * Dates use the given pattern or the application default; Double and Float use a
	 * DecimalFormat; other Numbers use an integer format unless a pattern is given; any other type
	 * gets null, so getText falls back to toString.
	 */
	private Format getFormat(String key, Object value, String format) {
		if(value == null)
			return null;
		if (format == null)
			format = getFormatPattern(key);
		Format f = null;
		if (Date.class.isInstance(value)) {
			if (format == null)
				f = Utils.getDefaultDateFormat();
			else
				f = new SimpleDateFormat(format);
		} else if (Number.class.isInstance(value))
			if (Double.class.isInstance(value) || Float.class.isInstance(value))
				f = format == null ? DecimalFormat.getInstance() : new DecimalFormat(format);
			else
				f = format == null ? NumberFormat.getIntegerInstance() : new DecimalFormat(format);
		return f;
	}

	/**
	 * A pattern set with setFormat wins; otherwise the metadata node's "format" attribute is used,
	 * and null means no pattern.
	 */
	public String getFormatPattern(String key) {
		String s = formats.get(key);
		if (s == null) {
			IMetaNode metaNode = getMetaNode(key);
			if (metaNode != null)
				s = (String) metaNode.get("format");
		}
		return s;
	}

	public void setFormat(String key, String value) {
		if (key != null && value != null)
			formats.put(key, value);
	}

	public Object getValue(String key) {
		return getValue(key, Application.getInstance().getCurrentNode());
	}

	public Class<?> getValueClass(String key) {
		// A key ending in "{}" never equals "age", so this branch returns null.
		if (key.endsWith("{}")) {
			if (key.equals(PATIENT_AGE))
				return String.class;
		} else {
			key.split("\\.");
			// The getter is looked up on the value holding the last segment, so its declared
			// return type is given even when the variable's own value is null.
			int dot = key.lastIndexOf('.');
			Object parent = dot == -1 ? null : getValue(key.substring(0, dot));
			Method method = parent == null ? null : getMethod(parent, key.substring(dot + 1));
			if (method != null) {
				return method.getReturnType();
			}
		}
		return null;
	}

	public String getDescription(String key) {
		IMetaNode metaNode = getMetaNode(key);
		return metaNode == null ? null : metaNode.getCaption();
	}

	/**
	 * PropertyDescriptor needs a matching getter and setter pair. When that fails, a public
	 * "getName" method is tried, then a public no-argument method with the exact segment name, and
	 * null is returned if neither exists.
	 */
	private Method getMethod(Object value, String var) {
		Method returnValue = null;
		try {
			PropertyDescriptor pd = new PropertyDescriptor(var, value.getClass());
			returnValue = pd.getReadMethod();
			returnValue.setAccessible(true);
		} catch (SecurityException e) {
			LogUtils.logException(e);
		} catch (IntrospectionException e) {
			String getterName = "get" + var.substring(0, 1).toUpperCase() + var.substring(1);
			try { // first check
				// for "get[Property]"
				returnValue = value.getClass().getMethod(getterName, (Class[]) null);
			} catch (SecurityException e1) {
				LogUtils.logThrowable(Level.WARNING, e);
			} catch (NoSuchMethodException e1) {
				try { // then check for
					// "[property]"
					returnValue = value.getClass().getMethod(var, (Class[]) null);
				} catch (SecurityException e2) {
					LogUtils.logThrowable(Level.WARNING, e2);
				} catch (NoSuchMethodException e2) {
					LogUtils.logThrowable(Level.WARNING, e2);
				}
			}
		}
		return returnValue;
	}

	/**
	 * Computes the "name()" segments for the view named by var, where key is the function name.
	 * Unknown combinations return null.
	 */
	private Object invokeFunction(String var, String key, Object value, InteractionNode node) {
		if (value == null)
			return null;

		if (var.equals(PATIENT)) {
			// Age is formatted from the date of birth; a patient without a birth date gets an
			// empty string instead of null.
			if (key.endsWith(PATIENT_AGE + "()")) {
				if (((Patient) value).getDateOfBirth() != null)
					return Utils.dateToAgeString(((Patient) value).getDateOfBirth());
				else
					return "";
			}
		} else if (var.equals(ACCOUNT)) {
			Account a = (Account) value;
			if (key.equalsIgnoreCase("outstanding()"))
				return a.getOutstandingBalance(true);
			else if (key.equalsIgnoreCase("onClaim()"))
				return a.getBalanceOnClaim(true);
			else if (key.equalsIgnoreCase("patientLiable()"))
				return a.getBalanceLiable(true);
		} else if (var.equals(SCRIPT)) {
			Script script = (Script) value;
			if (key.equalsIgnoreCase("isChronic()"))
				return script.getType() == Script.TYPE_CHRONIC;
		} else if (var.equals(SCRIPT_ITEM)) {
			ScriptItem si = (ScriptItem) value;
			if (key.equals(SCRIPT_ITEM_SCRIPTNO) && si != null && si.getScript() != null) {
				return si.getScript().getNumber();
			} else if (key.equals(SCRIPT_ITEM_SCHEDULE)) {
				return si.getMedicine() == null ? null : si.getMedicine().getSchedule();
			} else {
				String dosage = si.getDosageInstructions() == null ? null : si.getDosageInstructions().trim();
				if (dosage != null) {
					// Splits dosage instructions over two labels at the last space within the
					// first 60 characters. For example, with 75 characters and the last early
					// space at index 52, part one is characters 0 to 51 and part two starts at 53.
					// Text of at most 60 characters is all part one, and part two is null.
					int boundary = dosage.length();
					if (dosage.length() > 60) {
						boundary = dosage.substring(0, 60).lastIndexOf(" ");
						if (boundary == -1)
							boundary = 60;
					}
					if (key.equals(SCRIPT_ITEM_DOSAGELABELPT1))
						return dosage.substring(0, boundary);
					else if (key.equals(SCRIPT_ITEM_DOSAGELABELPT2) && dosage.length() > 60)
						return dosage.substring(boundary + 1);
				}
			}
		} else if (var.equals(MEMBERSHIP_DETAILS)) {
			MedicalAidMembership membership = (MedicalAidMembership) value;
			if (key.equals(SELF)) {
				// The patient being reported on is taken from the same interaction node, so the
				// relation is judged for that patient.
				if (membership.isMainMember((Patient) node.get(PATIENT)))
					return "SELF";
				else if (membership.isDependant((Patient) node.get(PATIENT)))
					return "DEPENDANT";
			} else if (MEMBERSHIP_DETAILS.equals(key))
				return membership;
			// Reached for any membership key not returned above, so the workman's compensation
			// flag is checked last.
			Option o = membership.getOption();
			if (o != null && key.equals(OPTION_WORKMANSCOMP)) {
				if (o.isWorkmansComp())
					return "Y";
				else
					return "N";
			}
		}
		return null;
	}

	/**
	 * Picks an address by view name; for contact views the value text selects residential or
	 * postal, employer or next-of-kin, and other combinations give null.
	 */
	private Address resolveAddresses(String key, String var, String value, Object maybeAddress) {
		Address address = null;
		if (var.equals(ACCOUNT)) {
			address = ((Account) maybeAddress).getAddress();

		} else if (var.equals(PRACTICE))
			address = ((Practice) maybeAddress).getAddress();

		else if (var.equals(CONTACT_DETAILS)) {
			if (value.contains("Residential"))
				address = ((ContactDetails) maybeAddress).getResidentialAddress();
			else if (value.contains("Postal"))
				address = ((ContactDetails) maybeAddress).getPostalAddress();
		} else if (var.equals(EXTENDED_CONTACT_DETAILS)) {
			if (value.contains("Employer"))
				address = ((ExtendedContactDetails) maybeAddress).getEmployerAddress();
			else if (value.contains("Kin"))
				address = ((ExtendedContactDetails) maybeAddress).getNextOfKinAddress();
		}
		return address;
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(String key, InteractionNode node) {
		String[] tokens = key.split("\\.", 2);

		String path = tokens.length > 1 ? tokens[1] : null;
		try {
			return getValue(node, tokens[0], path);
		} catch (IllegalAccessException e) {
			LogUtils.logException(e);
		} catch (InvocationTargetException e) {
			LogUtils.logException(e);
		}
		return null;
	}

	private IMeta getMeta() throws Exception {
		if (meta == null)
			meta = getReactor().meta();
		return meta;
	}

	private IReactor getReactor() throws Exception {
		// The reactor is resolved lazily by the name "galdafen" and cached for the life of this
		// provider.
		if (reactor == null)
			reactor = container.resolve(IReactor.class, "galdafen");
		return reactor;
	}

}
