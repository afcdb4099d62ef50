package mkc.drivelinq.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A minimal XML tree. Each element holds attributes and child elements; text is stored as a
 * "value" attribute. The tree is written out with three spaces of indent per level.
 */
public class XmlSimpleDoc implements Serializable {

    private static final long serialVersionUID = 94L;

    public class XmlAttribute implements Serializable {
        private static final long serialVersionUID = 94L;
        String  name;
        String  value;

        public XmlAttribute(String _name, String _value) {
            name = _name;
            value = _value;
        }

        public String Name() {
            return name;
        }

        public String Value() {
            return value;
        }
    }

    public class XmlElement implements Serializable {
        private static final long serialVersionUID = 94L;
        ArrayList<XmlAttribute> attrs;
        ArrayList<XmlElement> content;
        XmlElement parent = null;
        String name = "name";
        int     indentLevel = 0;
        int     iFindIndex = 0;

        public XmlElement(XmlElement _parent, String _name) {
            attrs = new ArrayList<>();
            content = new ArrayList<>();
            name = _name;
            // A child sits one indent level deeper than the element passed in; the root stays at
            // level 0.
            if (_parent != null) {
                indentLevel = _parent.indentLevel + 1;
            }
        }

        public XmlElement Add(HashMap<String, Object> m) {
            String key;
            Object value;
            XmlElement e;
            for (Map.Entry<String, Object> entry : m.entrySet()) {
                key = entry.getKey();
                value = entry.getValue();

                // Only values whose exact class matches are taken; anything else is skipped.
                // HashMap iteration order is unspecified, so the order of the added attributes and
                // children is too.
                if (value.getClass() == XmlAttribute.class) {
                    XmlAttribute a = new XmlAttribute(key, ((XmlAttribute) value).Value());
                    attrs.add(a);
                }
                if (value.getClass() == XmlElement.class) {
                    e = (XmlElement) value;
                    e.indentLevel = indentLevel + 1;
                    content.add(e);
                }
            }
            return this;
        }

        public XmlElement Add(String attrName, String attrValue) {
            XmlAttribute a = new XmlAttribute(attrName, attrValue);
            attrs.add(a);
            return this;
        }

        public XmlElement Add(String _name, XmlElement e) {
            // Only the added element's level is reset. Its existing descendants keep their old
            // levels.
            e.indentLevel = indentLevel + 1;
            content.add(e);
            return this;
        }

        /**
         * Returns the new child rather than this, so chained calls build downwards.
         */
        public XmlElement Add(String _name) {
            XmlElement e = new XmlElement(this, _name);
            e.indentLevel = indentLevel + 1;
            content.add(e);
            return e;
        }

        /**
         * Splits xmlString into opening tags, closing tags and text. It then rebuilds them under a
         * new child named xmlTag, with text stored as a "value" attribute.
         */
        public XmlElement AddXmlFromString(String xmlTag, String xmlString) {
            boolean isClosing = false;
            boolean afterOpen = false;
            String currentXmlPart = "", charStr;
            XmlElement parentNode;
            LinkedList<XmlElement> parentStack = new LinkedList<>();
            ArrayList<String> xmlParts = new ArrayList<>();

            if (xmlString.isEmpty()) return (this);
            // Break the xml into an XmlString ArrayList with all opening tags, closing tags and
            // content each in different element
            for (char ch : xmlString.toCharArray()) {
                charStr = new String("" + ch);
                // Check if we are starting a closing tag
                if (charStr.equals("/")) {
                    // A '/' right after '<' starts a closing tag. Text gathered before that '<'
                    // becomes its own part without the '<', and the new part restarts as "</". Any
                    // other '/' is dropped and marks the pending tag as self-closing.
                    if (afterOpen) {
                        // add a new part and open it for processing
                        xmlParts.add(currentXmlPart.substring(0, currentXmlPart.length() - 1));
                        currentXmlPart = "</";
                    } else {
                        // flag the tag as closing part
                        isClosing = true;
                    }
                } else {
                    if (charStr.equals(">")) {
                        currentXmlPart = currentXmlPart + charStr;
                        if (isClosing) {
                            // A self-closing tag is expanded: "<a/>" yields "<a>", "" and "</a>".
                            String fixedXml = currentXmlPart.substring(1, currentXmlPart.length() - 1);
                            xmlParts.add(currentXmlPart); // first part
                            xmlParts.add(""); // empty section for value
                            xmlParts.add("</" + fixedXml + ">"); // Add fixed second closing tag
                        } else {
                            xmlParts.add(currentXmlPart);
                        }
                        currentXmlPart = "";
                        isClosing = false;
                    } else {
                        currentXmlPart = currentXmlPart + charStr;
                    }
                }
                // remember whether this character opened a tag
                afterOpen = charStr.equals("<");
            }

            // Add xml to the first element prepared
            parentNode = Add(xmlTag);

            // Iterate through all elements in xmlString ArrayList Element
            for (String s : xmlParts) {
                // if this is a closing tag, read the parent node element from the stack
                if ((s.contains("</"))) {
                    // Any closing part pops one level; its name is not compared with the open tag.
                    parentNode = parentStack.pollLast();
                    continue;
                }

                String p = s.replace("<", "").replace(">", "");
                // if the string isn't the same as the original we are a header tag, otherwise just a string
                // header:push to stack, add header to the last node and use as parent for next element
                if (s.length() > p.length()) {
                    parentStack.addLast(parentNode);
                    parentNode = parentNode.Add(p);
                } else {
                    // if we are not a blank string - add it as a value
                    if (s.length() > 0) {
                        parentNode.Add("value", s);
                    }
                }
            }
            // plain text without any tags is added as a value
            if (xmlParts.size() == 0) {
                if (!xmlString.isEmpty() && !xmlString.contains("<")) {
                    parentNode.Add("value", xmlString);
                }
            }
            return this;
        }

        public XmlElement Init(String _name) {
            name = _name;
            return this;
        }

        /**
         * The iteration cursor lives on the element, so nested loops over the same element share
         * it. FindNext without FindFirst starts at index 1.
         */
        public XmlElement FindFirst() {
            iFindIndex = 0;
            return ((content.size() > 0) ? content.get(iFindIndex) : null);
        }

        public XmlElement FindNext() {
            iFindIndex++;
            return ((iFindIndex < content.size()) ? content.get(iFindIndex) : null);
        }

        public String Name() {
            return name;
        }

        public String GetAttribruteValue(String _name) {
            for (int i = 0; i < attrs.size(); i++) {
                XmlAttribute a = attrs.get(i);
                // A null _name matches an attribute with a null name. A missing attribute returns
                // "", the same as an empty value.
                if ((a != null) && (a.Name() == _name || (a.Name() != null && a.Name().equals(_name)))) {
                    return a.Value();
                }
            }
            return "";
        }
    }

    public String   header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    public XmlElement body;

    public XmlSimpleDoc(String rootName) {
        body = new XmlElement(null, rootName);
    }

    public String toString() {
        return header + IterateContent("", body);
    }

    public void SetHeader(String _ver, String _encoding) {
        header = "<?xml version=\"" + _ver + "\" encoding=\"" + _encoding + "\"?>\n";
    }

    /**
     * new char[] is zero-filled, and each zero becomes a space; level 2 gives 6 spaces.
     */
    public String Indent(int l) {
        return new String(new char[l * 3]).replace("\0", " ");
    }

    /**
     * Appends this element and its subtree to _in. Names and values are written as given, so
     * escape them with escapeStringForXml first.
     */
    public String IterateContent(String _in, XmlElement _element) {
        String result = _in;
        try {
            String spaces = Indent(_element.indentLevel);
            result += spaces; // indent
            result += "<" + _element.name; // open h tag

            int i = 0;
            for (XmlAttribute attr : _element.attrs) {
                // A space goes before the first attribute and between later ones, never after the
                // last: <a x="1" y="2".
                result += ((i == 0) ? " " : "") + attr.name + "=\"" + attr.value + "\"" +
                        ((i < _element.attrs.size() - 1) ? " " : "");
                i++;
            }

            boolean leaf = (_element.content.size() == 0);
            // An element with no children is self-closed. Text never appears between tags because
            // it is held as an attribute.
            result += ((leaf) ? (" />") : (">" + "\n"));

            for (XmlElement e : _element.content) {
                result = IterateContent(result, e);
            }

            result += (leaf) ? ("") : (spaces + "</" + _element.name + ">");
            result += "\n";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (result);
    }

    public static String escapeStringForXml(String input) {
        StringBuilder safeXml = new StringBuilder();

        for (int charPos = 0; charPos < input.length(); ++charPos) {
            char curChar = input.charAt(charPos);
            switch (curChar) {
                case '&':
                    safeXml.append("&amp;");
                    break;
                case '>':
                    safeXml.append("&gt;");
                    break;
                case '<':
                    safeXml.append("&lt;");
                    break;
                case '\'':
                    safeXml.append("&apos;");
                    break;
                case '"':
                    safeXml.append("&quot;");
                    break;
                case '/':
                    // '/' becomes &#47;.
                    safeXml.append("&#" + ((int) curChar) + ";");
                    break;
                default:
                    // Characters up to '~' (126) pass through as is; anything higher becomes a
                    // numeric reference, so 'é' becomes &#233;.
                    if (curChar <= '~') {
                        safeXml.append(curChar);
                    } else {
                        // characters above '~' are written as numeric character references
                        int codePoint = input.codePointAt(charPos);
                        safeXml.append("&#" + codePoint + ";");
                        charPos += Character.charCount(codePoint) - 1;
                    }
                    break;
            }
        }
        // "\r\n" is replaced first, so a CRLF pair becomes one &#10; rather than two. These
        // replacements run after the loop, so the '&' they insert is not escaped again.
        return (safeXml.toString().replace("\r\n", "&#10;")
                                  .replace("\r", "&#10;")
                                  .replace("\n", "&#10;")
        );
    }
}
