import java.io.DataInputStream;

/**
 * XML node with tag, attributes, children and text.
 */
// Terminology
// File is about text files.
// Module is about binary files.
class XmlNode {
	/** Node type; 0=root, 1=tag, 2=text.*/
	public int type;
	/** Text value for text nodes.*/
	public String text;
	/** Tag name for tag nodes.*/
	public String tagName;
	/** Parent node. Null on root node.*/
	public XmlNode parent;
	/** Child nodes. Null if node has none.*/
	public XmlNode[] children;
	/** Attribute names. Null if node has none.*/
	public String[] attrNames;
	/** Attribute values. Null if node has none.*/
	public String[] attrValues;
	/** String tokens. Null after build.*/
	public String[] tokens;
	/** Index of first token used in current build.*/
	private int tokenIndex;
	/** Index of the last token used in current build.*/
	private int lastToken;
	/** Current token position in skipElement.*/
	static int tokenPos;
	/**
	 * Pairs of entity and character. &amp; comes last so that "&amp;lt;" unescapes to "&lt;" and
	 * not to "<".
	 */
	private static final String[] XML_ENTITIES = {
		"&lt;", "<", "&gt;", ">",
		"&quot;", "\"", "&apos;", "'", "&amp;", "&"
	};

	XmlNode() {
		reset();
	}

	XmlNode(String documentText) {
		reset();
		parse(null, documentText);
	}

	XmlNode(XmlNode parentNode, String[] nodeTokens, int tokenStart) {
		reset();
		build(parentNode, nodeTokens, tokenStart);
	}

	XmlNode(XmlNode parentNode, DataInputStream input) throws Exception {
		reset();
		readFrom(parentNode, input);
	}

	XmlNode(Class loader, String path) throws Exception {
		reset();
		load(loader, path);
	}

	public void reset() {
		tokens = null;
		tagName = "";
		text = "";
		type = 0;
		parent = null;
		attrNames = null;
		attrValues = null;
		children = null;
		// build
		tokenIndex = 0;
		lastToken = 0;
	}

	public void parse(XmlNode parentNode, String rawText) {
		int tokenCount;
		// Room for 256 non-empty tokens, doubled whenever it fills.
		tokens = new String[256];
		tokenCount = 0;
		int p = 0;
		// strip processing instructions, comments and declarations
		rawText = removeBetween(rawText, "<?", "?>");
		rawText = removeBetween(rawText, "<!--", "-->");
		rawText = removeBetween(rawText, "<!", ">");
		// setup
		rawText = rawText.trim();
		// tokenize
		while (true) {
			// Each token is one tag from "<" through ">", or the text up to the next "<".
			// Whitespace-only text tokens are dropped. E.g. "<a> x </a>" gives "<a>", "x", "</a>".
			int p2 = nextTokenEnd(rawText, p);
			tokens[tokenCount] = rawText.substring(p, p2).trim();
			if (tokens[tokenCount].length() != 0) tokenCount++;
			if (tokenCount == tokens.length) {
				String[] grown = new String[tokenCount * 2];
				System.arraycopy(tokens, 0, grown, 0, tokenCount);
				tokens = grown;
			}
			if (p2 == rawText.length()) break;
			p = p2;
		}
		// form
		build(parentNode, null, 0);
		// cleanup
		tokens = null;
	}

	/**
	 * Does not reset attrNames/attrValues if the tag has no attributes.
	 */
	private void build(XmlNode parentNode, String[] nodeTokens, int index) {
		int[] offset;
		// collect
		parent = parentNode;
		if (nodeTokens != null) tokens = nodeTokens;
		tokenIndex = index;
		// The last token is this element's closing tag or the tag itself. E.g. tokens "<a>",
		// "<b/>", "x", "</a>" from 0 give 3. The loop below then finds children at 1 and 2 and
		// stops before the closing tag.
		lastToken = skipFrom(this.tokens, index);
		// Room for every direct child: each starts at its own token before the last.
		offset = new int[lastToken - index];
		// Closing and self-closing forms reduce to the bare name. An empty name marks a text
		// token.
		tagName = stripSlash(tagOf(this.tokens[tokenIndex]));
		if (tagName.length() == 0) {
			type = 2; // text node
			text = this.tokens[tokenIndex];
			return;
		} else type = 1; // tag node
		parseAttributes(this.tokens[tokenIndex]);
		// The opening tag is dropped once its attributes are read. Child builds and skips only
		// start after it.
		this.tokens[tokenIndex] = null;
		// children
		int childCount = 0;
		int pos = tokenIndex + 1;
		while (pos < lastToken) {
			// add child
			offset[childCount] = pos;
			pos = skipFrom(this.tokens, pos) + 1;
			childCount++;
		}
		// children stays null for a tag with no content, which toString writes as self-closing.
		if (childCount > 0) children = new XmlNode[childCount];
		for (int i = 0; i < childCount; i++)
			children[i] = new XmlNode(this, this.tokens, offset[i]);
	}

	private String stripSlash(String tag) {
		if (tag.length() == 0) return "";
		if (tag.charAt(0) == '/') return tag.substring(1);
		else if (tag.charAt(tag.length() - 1) == '/')
			  return tag.substring(0, tag.length() - 1);
		else return tag;
	}

	private void parseAttributes(String tag) {
		String[] nt;
		int pos = 1;
		while (pos < tag.length()) {
			char ch = tag.charAt(pos);
			// Skips the tag name. Attributes start at the first blank, ">" or "/".
			if (ch <= ' ' || ch == '>' || ch == '/') break;
			pos++;
		}
		int nameStart = pos;
		int nameEnd;
		// Drops the trailing ">" or "/>".
		if (tag.charAt(tag.length() - 2) == '/')
			   nameEnd = tag.length() - 2;
		else nameEnd = tag.length() - 1;
		String attrs = tag.substring(nameStart, nameEnd).trim();
		if (attrs.length() == 0) return;
		nt = new String[256];
		int tokenCount = 0;
		pos = 0;
		while (true) {
			int equal = attrs.indexOf('=', pos);
			if (equal < 0) break;
			nt[tokenCount] = attrs.substring(pos, equal).trim();
			tokenCount++;
			pos = equal + 1;
			// Blanks may stand around "=". Unquoted values run to the next blank.
			while (attrs.charAt(pos) <= ' ') pos++;
			char quote = attrs.charAt(pos);
			if (quote != '"' && quote != '\'') { // unquoted value
				int i = pos;
				while (i < attrs.length() && attrs.charAt(i) > ' ') i++;
				nt[tokenCount] = attrs.substring(pos, i).trim();
				tokenCount++;
				pos = i;
				continue;
			}
			pos++;
			int endQuote = attrs.indexOf(quote, pos);
			// A quoted value without its closing quote ends attribute parsing, and its name is
			// dropped.
			if (endQuote < 0) {
				tokenCount--;
				break;
			} else { // quoted value
				nt[tokenCount] = attrs.substring(pos, endQuote).trim();
				tokenCount++;
			}
			pos = endQuote + 1;
		}
		// transfer
		attrNames = new String[tokenCount / 2];
		attrValues = new String[tokenCount / 2];
		for (int i = 0; i < tokenCount; i += 2) {
			// Names and values are stored with \" turned into a plain quote. Entities are left for
			// getAttribute to expand.
			attrNames[i / 2] = replace(nt[i], "\\\"", "\"");
			attrValues[i / 2] = replace(nt[i + 1], "\\\"", "\"");
		}
	}

	private int skipFrom(String[] nodeTokens, int index) {
		tokenPos = index;
		return skipElement(nodeTokens) - 1;
	}

	/**
	 * Moves tokenPos past one element, descending into nested elements up to the matching "/name"
	 * token. Returns the index after it.
	 */
	private int skipElement(String[] nodeTokens) {
		String tag = tagOf(nodeTokens[tokenPos]);
		tokenPos++;
		if (tag.length() == 0) return tokenPos;
		if (tag.charAt(tag.length() - 1) == '/') return tokenPos;
		// not self-closing: skip children up to the closing tag
		while (true) {
			if (tagOf(nodeTokens[tokenPos]).compareTo("/" + tag) == 0) {
				tokenPos++;
				break;
			}
			skipElement(nodeTokens);
		}
		return tokenPos;
	}

	/**
	 * Returns "" for text, "/name" for a closing tag and "name/" for a self-closing one, so "<br
	 * />" and "<br/>" both give "br/".
	 */
	private String tagOf(String nodeToken) {
		String tag;
		nodeToken = nodeToken.trim();
		if (nodeToken.charAt(0) != '<') return "";
		else {
			int start = 0;
			int end;
			for (end = 1; end < nodeToken.length(); end++) {
				char ch = nodeToken.charAt(end);
				if (ch <= ' ' || ch == '>') 
					break;
			}
			if (nodeToken.charAt(nodeToken.length() - 2) == '/') {
				if (nodeToken.charAt(end - 1) == '/') {
					tag = nodeToken.substring(1, end);
				} else {
					tag = nodeToken.substring(1, end) + '/';
				}
			} else {
				tag = nodeToken.substring(1, end);
			}
		}
		return tag;
	}

    /** returns the end index of token. */
	private int nextTokenEnd(String rawText, int index) {
		int i;
		// rawText arrives trimmed from parse, so indices found in trimmed are valid in rawText.
		String trimmed = rawText.trim();
		if (rawText.charAt(index) == '<') { // is node
			i = index;
			while (i < rawText.length() && rawText.charAt(i) != '>') {
				char ch = rawText.charAt(i++);
				// A ">" inside a quoted attribute value does not end the tag.
				if ((ch == '"' || ch == '\'') && rawText.indexOf(ch, i) > 0) i = rawText.indexOf(ch, i) + 1;
			}
			// A tag with no ">" runs to the end of the text.
			if (i < rawText.length()) i++;
		} else {
			i = trimmed.indexOf('<', index);
			if (i < 0) i = rawText.length();
		}
		return i;
	}

	public void load(final Class loader, String resourceName) throws Exception {
		int unicodeBits;
		DataInputStream input;
		unicodeBits = -1;
		parent = null;
		input = new DataInputStream(loader.getResourceAsStream(resourceName));
		// A first byte above 5 is taken as the start of a UTF-16 text file. A byte from 0 to 5 is
		// a node type opening a binary module.
		int firstByte = input.read();
		if (firstByte > 5) { // text file
			int b1, b2;
			char ch;
			StringBuffer buffer;
			// detect byte order from the byte order mark
			buffer = new StringBuffer();
			b1 = firstByte;
				b2 = input.read();
				// Only FF FE selects little-endian; any other pair is read as big-endian. Both
				// bytes are consumed as the byte order mark.
				if (b1 == 255 && b2 == 254) unicodeBits = 0;
				else unicodeBits = 1;
				// reading
				while (true) {
					b1 = input.read();
					if (b1 < 0) break;
					b2 = input.read();
					// assembly
					if (unicodeBits != 0) {
						ch = (char)(((b1 & 255) << 8) | (b2 & 255));
						// Carriage returns are dropped, so CR LF line ends become LF.
						if (ch == '\r') continue;
						buffer.append(ch);
					} else {
						ch = (char)(((b2 & 255) << 8) | (b1 & 255));
						if (ch == '\r') continue;
						buffer.append(ch);
					}
				}
			parse(null, buffer.toString());
		} else { // xml module
			// Binary layout is a type byte, then UTF text for type 2. Other types have a UTF tag
			// name, an int attribute count, name/value UTF pairs, an int child count and the
			// children in turn.
			type = firstByte;
			if (type == 2) { // text node
				text = input.readUTF();
			} else {
				tagName = input.readUTF();
				int length = input.readInt();
				if (length == 0) {
					attrNames = null;
					attrValues = null;
				} else {
					attrNames = new String[length];
					attrValues = new String[length];
					for (int i = 0; i < length; i++) {
						attrNames[i] = input.readUTF();
						attrValues[i] = input.readUTF();
					}
				}
				length = input.readInt();
				if (length == 0) {
					children = null;
				} else {
					children = new XmlNode[length];
					for (int i = 0; i < children.length; i++) {
						children[i] = new XmlNode(this, input);
					}
				}
			}
		}
		// cleanup
		input.close();
		System.gc();
	}

	/**
	 * Reads one node in the layout described in load, recursing for its children and setting
	 * parent links as it goes.
	 */
	public void readFrom(XmlNode parentNode, DataInputStream input) throws Exception {
		parent = parentNode;
		type = input.read();
		if (type == 2) {
			text = input.readUTF();
		} else {
			tagName = input.readUTF();
			int length = input.readInt();
			if (length == 0) {
				attrNames = null;
				attrValues = null;
			} else {
				attrNames = new String[length];
				attrValues = new String[length];
				for (int i = 0; i < length; i++) {
					attrNames[i] = input.readUTF();
					attrValues[i] = input.readUTF();
				}
			}
			length = input.readInt();
			if (length == 0) {
				children = null;
			} else {
				children = new XmlNode[length];
				for (int i = 0; i < children.length; i++) {
					children[i] = new XmlNode(this, input);
				}
			}
		}
	}

	
	public String toString() {
		if (type == 2) return text;
		else {
			String xml = "<" + tagName;
			// Attribute values and text are written as stored, without escaping.
			if (attrNames != null) {
				for (int i = 0; i < attrNames.length; i++) {
					xml = xml + " " + attrNames[i] + '=' + '"' + attrValues[i] + '"';
				}
			}
			if (children == null) {
				xml = xml + " />";
			} else {
				xml = xml + ">";
				for (int i = 0; i < children.length; i++) {
					xml = xml + children[i].toString();
				}
				xml = xml + "</" + tagName + '>';
			}
			return xml;
		}
	}

	public boolean hasAttribute(String attribute) {
		if (attrNames == null) return false;
		final int length = attrNames.length;
		for (int i = 0; i < length; i++) {
			if (attribute.compareTo(attrNames[i]) == 0) {
				// An attribute with an empty value counts as absent.
				if (getAttribute(attribute).length() == 0) return false;
				return true;
			}
		}
		return false;
	}

	public String getAttribute(String attribute) {
		if (attrNames == null) return "";
		final int length = attrNames.length;
		for (int i = 0; i < length; i++) {
			if (attribute.compareTo(attrNames[i]) == 0)
				return unescape(attrValues[i]);
		}
		return "";
	}

	/**
	 * Accepts "#ff", "$ff" and "0xff" as hexadecimal, 255 here. A missing, empty or unparsable
	 * value gives -1, which cannot be told apart from a stored -1.
	 */
	public int getIntAttribute(String attribute) {
		final String string = getAttribute(attribute);
		try {
			if (string.charAt(0) == '#' || string.charAt(0) == '$') { // HEX
				return Integer.parseInt(string.substring(1), 16);
			}
			if (string.indexOf("0x") == 0) {
				return Integer.parseInt(string.substring(2), 16);
			}
			return Integer.parseInt(string);
		} catch(Exception e) {
		}
		return -1;
	}

	public String getText() {
		return unescape(this.text);
	}

	public boolean isTag(String tagNameToTest) {
		return this.tagName.compareTo(tagNameToTest) == 0;
	}

	/**
	 * Replaces XML entities with their characters.
	 */
	public static String unescape(String string) {
		for (int i = 0; i < XML_ENTITIES.length; i += 2) {
			string = replace(string, XML_ENTITIES[i], XML_ENTITIES[i + 1]);
		}
		return string;
	}

	public static String replace(String string, String pattern, String replacement) {
		// The search goes on after each replacement, so "&amp;amp;" gives "&amp;" and not "&".
		int from = 0;
		while (true) {
			int index = string.indexOf(pattern, from);
			if (index < 0) return string;
			int end = index + pattern.length();
			string = string.substring(0, index) + replacement + string.substring(end);
			from = index + replacement.length();
		}
	}

	public static String removeBetween(String string, String startMark, String endMark) {
		while (true) {
			int start, end;
			start = string.indexOf(startMark);
			if (start < 0) break;
			end = string.indexOf(endMark, start + startMark.length());
			// An unmatched start mark stops removal and leaves the rest of the text as is.
			if (end < 0) break;
			end += endMark.length();
			string = string.substring(0, start) + string.substring(end);
		}
		return string;
	}

	
}
