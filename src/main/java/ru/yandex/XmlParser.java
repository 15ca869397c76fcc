/*
 * Streams chars from a Reader through a state machine and reports start tags with attributes, end
 * tags, and text or CDATA to an XmlHandler. Input is pulled 1024 chars at a time, line ends are
 * folded to LF, and each char is dispatched on parseState; stateQueue holds the states to resume
 * when a tag, entity or declaration ends. Names, values and text share one growable data buffer,
 * cleared whenever its contents are handed off. Comments, processing instructions and DOCTYPE are
 * skipped, and namespace prefixes are dropped. Parsing stops when the root element closes, when
 * input ends or when a read throws.
 */
package ru.yandex;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

public final class XmlParser {
  /**
   * The Reader is not closed here; an IOException just ends the loop, so the handler sees only the
   * callbacks made up to that point.
   */
  public static void parse(XmlHandler parsingResult, Reader content) {
    // Matched against data when '[' or 'E' arrives in state 16, so "<![CDATA[" and "<!DOCTYPE" are
    // recognised on their last char; data already holds the '!' buffered by state 5.
    final char[] cdataChars = "![CDATA".toCharArray();
    final char[] docTypeChars = "!DOCTYP".toCharArray();

    int stackPointer = 0;
    // Stack of states to resume after a construct ends; it is grown before every step, so nesting
    // is not capped at 100.
    int stateQueue[] = new int[100];

    // Prologue state: everything before the first '<' is ignored.
    int parseState = 14;

    // Set in state 9 to the quote that opened the value, so a value opened with an apostrophe may
    // contain '"' and the other way round.
    char expectedQuoteChar = '"';

    // Shared buffer for text, names and values; dataLength is its fill level.
    char data[] = new char[8192];
    int dataLength = 0;

    // Kept apart from data so a decoded entity is appended after the text already buffered.
    StringBuilder entityName = new StringBuilder(20);

    // True right after a CR was read and turned into LF.
    boolean lastNewLine = false;

    int currentChar;
    // Depth of open elements: each start tag adds one, each end tag removes one, self-closing tags
    // leave it unchanged; returning to zero ends parse.
    int tagNameEndPosition = 0;
    // Null while the name is still in data; start-tag handlers use this to know whether to build
    // it from data.
    String tagName = null;
    String atrName = null;
    StringPairMap attributes = new StringPairMap();

    int limit = 0;
    int pos = 0;

    // Input chunk; pos and limit index into it, and a refill happens once pos reaches limit.
    char cbuf[] = new char[1024];

    while (true) {
      if (pos >= limit) {
        try {
          if ((limit = content.read(cbuf)) == -1) {
            break;
          }
        } catch (IOException e) {
          break;
        }
        pos = 0;
      }
      currentChar = cbuf[pos++];
      /* transform \r\n into \n
       \n => 0x0A = 10 (LF)
       \r => 0x0D = 13 (CR)
      */
      if (currentChar == 10 && lastNewLine) {  // skip only one \n if \r before
        lastNewLine = false;
        continue;
      }

      // A lone CR, as in "a\rb", also becomes LF.
      if (!lastNewLine) {
        if ((lastNewLine = currentChar == 13)) {
          currentChar = 10;
        }
      } else {
        lastNewLine = false;
      }

      // Each step appends at most one char to data and pushes at most one state, so one spare slot
      // suffices. Unknown entities and character references reserve their own room.
      data = ensureCapacity(data, dataLength + 1);
      stateQueue = ensureCapacity(stateQueue, stackPointer + 1);

      // States: 14 prologue, 0 content, 5 just after '<', 3 tag name, 7 inside a start tag, 2, 8,
      // 9 and 1 attribute name, '=', quote and value, 6 entity, 4 end tag, 11 after '/' in a tag,
      // 16 "<!", 12 comment, 15 CDATA, 17 DOCTYPE, 13 processing instruction.
      switch (parseState) {
        case 1: {  // atrValue
          // The value is stored under atrName; a repeated attribute is appended again, and
          // StringPairMap.get returns the first.
          if (currentChar == expectedQuoteChar) {
            String val = new String(data, 0, dataLength);
            dataLength = 0;
            attributes.put(atrName, val);
            parseState = 7;                           // '/', '>'
            continue;
          }
          // Tabs and line breaks in values become spaces, so "a\tb" is stored as "a b".
          if (currentChar == 32 || currentChar == 13 || currentChar == 10 || currentChar == 9)
            currentChar = 32;
          switch (currentChar) {
            case '&': {
              // Pushes 1 so the decoded char is appended to this value and parsing returns to it.
              stateQueue[stackPointer++] = parseState;
              parseState = 6;                              // &
              entityName.setLength(0);
              continue;
            }
          }
          data[dataLength++] = (char) currentChar;

          continue;
        }
        case 2: {                       // atrName
          // A space after the name leads to state 8, which waits for '='.
          if (Character.isWhitespace((char) currentChar)) {
            atrName = new String(data, 0, dataLength);
            dataLength = 0;
            parseState = 8;                           // =
            continue;
          }
          switch (currentChar) {
            // Covers "a=" with no space before the '='.
            case '=': {
              atrName = new String(data, 0, dataLength);
              dataLength = 0;
              parseState = 9;
              continue;
            }
          }
          data[dataLength++] = (char) currentChar;

          continue;
        }
        case 3: {                    // tagName
          switch (currentChar) {
            case '/': {
              // State 11 treats the next char as the closing '>', so "<br/>" ends here.
              parseState = 11;    // окончание если есть
              continue;
            }
            case '>': {
              if (tagName == null)
                tagName = new String(data, 0, dataLength);
              dataLength = 0;

              // The element counts as open before the handler sees it.
              tagNameEndPosition++;
              parsingResult.startElement(tagName, attributes);
              tagName = null;
              attributes.clear();

              // Pops the state pushed at '<', normally 0, so the element's children are read as
              // content.
              if (stackPointer != 0) {
                parseState = stateQueue[--stackPointer];
              } else {
                parseState = 14;
              }
              continue;
            }
          }
          if (Character.isWhitespace((char) currentChar)) {
            tagName = new String(data, 0, dataLength);
            dataLength = 0;
            parseState = 7;                           // '/', '>'
            continue;
          }
          switch (currentChar) {
            // The prefix is dropped: "<ns:item>" reports "item".
            case ':': {
              dataLength = 0;
              continue;
            }
          }
          // Other chars are skipped, so "<a*b>" is reported as "ab".
          if (Character.isLetterOrDigit((char) currentChar)
              || currentChar == '_' || currentChar == '-' || currentChar == '.') {
            data[dataLength++] = (char) currentChar;
          }
          continue;
        }
        case 7: {                       // inside tag: attributes, '/' or '>'
          switch (currentChar) {
            case '>': {
              if (stackPointer != 0) {
                parseState = stateQueue[--stackPointer];
              } else {
                parseState = 14;
              }
              parsingResult.startElement(tagName, attributes);
              tagNameEndPosition++;
              tagName = null;
              attributes.clear();

              continue;
            }
            case '/': {
              parseState = 11;
              continue;
            }
          }
          // Whitespace between attributes is skipped; the next other char starts a new attribute
          // name.
          if (Character.isWhitespace((char) currentChar)) continue;
          parseState = 2;                           // atrName
          data[dataLength++] = (char) currentChar;

          continue;
        }
        case 16: {                       // <! declaration
          // data holds "!-" when the second '-' of "<!--" arrives; the state switches to comment
          // without clearing data.
          if (currentChar == '-' && dataLength > 1 && data[dataLength - 1] == '-' && data[dataLength - 2] == '!') {
            parseState = 12;
            continue;
          }
          // dataLength 7 means data is exactly "![CDATA", so this '[' opens a CDATA section and
          // data is cleared for its text.
          if (currentChar == '[' && dataLength == 7 && matchChars(cdataChars, data)) {
            parseState = 15;
            dataLength = 0;
            continue;
          }
          // Same check for "!DOCTYP" followed by 'E'; the match is case-sensitive.
          if (currentChar == 'E' && dataLength == 7 && matchChars(docTypeChars, data)) {
            parseState = 17;
            dataLength = 0;
            continue;
          }
          data[dataLength++] = (char) currentChar;

          continue;
        }
        case 17: {             //  DOCTYPE, ends with "]>", or with '>' when it has no '['
          // With an internal subset, as in "<!DOCTYPE a [ ... ]>", only "]>" ends it; without '[',
          // the first '>' does.
          if (currentChar == '>' && (dataLength > 0 && data[dataLength - 1] == ']'
              || new String(data, 0, dataLength).indexOf('[') < 0)) {
            dataLength = 0;
            if (stackPointer != 0) {
              parseState = stateQueue[--stackPointer];
            } else {
              parseState = 14;
            }
            // A DOCTYPE returns to the prologue rather than content, so text after it is ignored
            // until the root tag.
            if (parseState == 0) parseState = 14;
            continue;
          }
          data[dataLength++] = (char) currentChar;
          continue;

        }
        case 12: {                       // comment <!-- ... -->
          // Ends only on "-->"; the comment text is never reported.
          if (currentChar == '>' && dataLength > 1 && data[dataLength - 1] == '-' && data[dataLength - 2] == '-') {
            dataLength = 0;
            if (stackPointer != 0) {
              parseState = stateQueue[--stackPointer];
            } else {
              parseState = 14;
            }
            // Before the root, text after a comment stays ignored until the first tag.
            if (tagNameEndPosition == 0) parseState = 14;
            continue;
          } else {
            data[dataLength++] = (char) currentChar;

            continue;
          }
        }
        case 15: {                       // CDATA
          // The two ']' of "]]>" are already in data and are cut off: "<![CDATA[a<b]]>" reports
          // "a<b" in its own characters call, with no entity decoding.
          if (currentChar == '>' && dataLength > 1 && data[dataLength - 1] == ']' && data[dataLength - 2] == ']') {
            dataLength = dataLength - 2;
            parsingResult.characters(data, dataLength);
            dataLength = 0;
            if (stackPointer != 0) {
              parseState = stateQueue[--stackPointer];
            } else {
              parseState = 14;
            }
            continue;
          } else {
            data[dataLength++] = (char) currentChar;

            continue;
          }
        }
        // The name is everything up to '>' after any prefix, which is discarded as in start tags;
        // no character filtering is applied here.
        case 4: {          // END TAG NAME
          // Only the depth counter tracks nesting; the name is passed to endElement as read.
          if (currentChar == '>') {
            if (stackPointer != 0) {
              parseState = stateQueue[--stackPointer];
            } else {
              parseState = 14;
            }
            tagName = new String(data, 0, dataLength);
            dataLength = 0;

            tagNameEndPosition--;
            parsingResult.endElement(tagName);
            // Back at zero the root has closed, and parse returns without reading the rest of the
            // input.
            if (tagNameEndPosition != 0) continue;
            return;
          } else {
            if (currentChar == ':') dataLength = 0;
            else data[dataLength++] = (char) currentChar;

            continue;
          }
        }
        case 5: {              // tagBegin          <'
          // Pops the state that was active before '<'. Each branch pushes it again, so the parser
          // comes back to it after the construct.
          if (stackPointer != 0) {
            parseState = stateQueue[--stackPointer];
          } else {
            parseState = 14;
          }

          switch (currentChar) {
            case '/': {
              stateQueue[stackPointer++] = parseState;
              parseState = 4;               // END TAG
              continue;
            }
            case '?': {
              stateQueue[stackPointer++] = parseState;
              parseState = 13;
              continue;
            }
            // The '!' is buffered so state 16 can match "!--", "![CDATA" and "!DOCTYP".
            case '!': {
              stateQueue[stackPointer++] = parseState;
              parseState = 16;
              tagName = null;
              attributes.clear();

              data[dataLength++] = (char) currentChar;

              continue;
            }
            // Any other char starts a start tag and becomes its first name char without the
            // filtering state 3 applies.
            default: {
              stateQueue[stackPointer++] = parseState;
              parseState = 3;
              tagName = null;
              attributes.clear();

              data[dataLength++] = (char) currentChar;

              continue;
            }
          }

        }
        // Entered on '/', this runs on the next char and consumes it, whatever it is; "<br/>"
        // reports startElement then endElement for "br".
        case 11: {             // '/>' self-closing tag
          // Null when '/' came right after the name, as in "<br/>"; already set when attributes
          // came before it.
          if (tagName == null) tagName = new String(data, 0, dataLength);
          parsingResult.startElement(tagName, attributes);
          parsingResult.endElement(tagName);
          // a self-closing root element ends the document
          if (tagNameEndPosition == 0) return;

          dataLength = 0;
          tagName = null;
          attributes.clear();

          if (stackPointer != 0) {
            parseState = stateQueue[--stackPointer];
          } else {
            parseState = 14;
          }

          continue;
        }
        // The instruction body is skipped up to the first '>'; before the root, parsing returns to
        // the prologue.
        case 13: {                 // ?>
          if (currentChar == '>') {
            if (stackPointer != 0) {
              parseState = stateQueue[--stackPointer];
            } else {
              parseState = 14;
            }
            if (tagNameEndPosition == 0) parseState = 14;
          }
          continue;
        }
        case 6: {                        // ENTITY    & and ;
          // On ';' the pushed state, 0 or 1, is restored and the decoded char appended to data;
          // any other char extends the name.
          if (currentChar == ';') {
            if (stackPointer != 0) {
              parseState = stateQueue[--stackPointer];
            } else {
              parseState = 14;
            }

            String result = entityName.toString();
            entityName.setLength(0);

            // Five named entities are decoded, e.g. "&lt;" appends '<'.
            if (result.equals("lt")) {
              data[dataLength++] = '<';
              continue;
            }
            if (result.equals("gt")) {
              data[dataLength++] = '>';
              continue;
            }
            if (result.equals("amp")) {
              data[dataLength++] = '&';
              continue;
            }
            if (result.equals("quot")) {
              data[dataLength++] = '"';
              continue;
            }
            if (result.equals("apos")) {
              data[dataLength++] = '\'';
              continue;
            }

            // "&#x41;" and "&#65;" both give 'A'. A malformed number or code point throws
            // IllegalArgumentException out of parse; one above 0xFFFF gives a surrogate pair.
            if (result.startsWith("#x")) {
              data = ensureCapacity(data, dataLength + 2);
              dataLength += Character.toChars(Integer.parseInt(result.substring(2), 16), data, dataLength);
              continue;
            }
            if (result.startsWith("#")) {
              data = ensureCapacity(data, dataLength + 2);
              dataLength += Character.toChars(Integer.parseInt(result.substring(1)), data, dataLength);
              continue;
            }

            // Unknown entities are kept verbatim, e.g. "&nbsp;" stays six chars. Room is reserved
            // for the name plus '&' and ';'.
            data = ensureCapacity(data, dataLength + result.length() + 2);
            data[dataLength++] = '&';
            for (int i = 0, length = result.length(); i < length; i++)
              data[dataLength++] = (char) result.charAt(i);
            data[dataLength++] = ';';
          } else {
            entityName.append((char) currentChar);
          }
          continue;

        }
        case 9: {                      // after atr Eqal atr=...  after atr  atr=value
          // Chars before the opening quote are skipped.
          if (currentChar == '"' || currentChar == '\'') {
            expectedQuoteChar = (char) currentChar;
            parseState = 1;  // atrValue
          }
          continue;
        }
        case 8: {                         // after atr atr ...
          // After a name ended by whitespace, everything up to '=' is skipped.
          if (currentChar == '=') {
            parseState = 9;
          }
          continue;
        }
        case 0: {      // CONTENT
          // Buffered text is reported before any markup starts, so text on both sides of a comment
          // arrives in separate calls; whitespace-only runs are reported too.
          if (currentChar == 60) {                  // <
            stateQueue[stackPointer++] = parseState;
            parseState = 5;
            if (dataLength > 0) {
              parsingResult.characters(data, dataLength);
              dataLength = 0;
            }
            continue;
          }
          // Pushes 0 so the decoded char joins the same text run.
          if (currentChar == 38) {  // &
            stateQueue[stackPointer++] = parseState;
            parseState = 6;                          // &
            entityName.setLength(0);
            continue;
          }
          data[dataLength++] = (char) currentChar;

          continue;
        }
        case 14: {                  // BEGIN
          switch (currentChar) {
            case '<': {
              // Pushes 0 rather than 14, so once the root start tag closes the parser reads
              // content.
              stateQueue[stackPointer++] = 0;
              parseState = 5;
              continue;
            }
            default: {
              continue;
            }
          }
        }
      }
    }

  }



  /**
   * Grows to at least twice the current length, so one-char appends cost amortised constant time;
   * 8192 chars become 16384.
   */
  private static char[] ensureCapacity(char[] buffer, int required) {
    if (required <= buffer.length) return buffer;
    return Arrays.copyOf(buffer, Math.max(required, buffer.length << 1));
  }

  /**
   * Same growth rule for the state stack: 100 slots become 200.
   */
  private static int[] ensureCapacity(int[] buffer, int required) {
    if (required <= buffer.length) return buffer;
    return Arrays.copyOf(buffer, Math.max(required, buffer.length << 1));
  }

  /**
   * Compares only the first match.length chars of value, from last to first; callers check that
   * dataLength equals that length, so chars left in the array beyond it don't matter.
   */
  private static boolean matchChars(char[] match, char[] value) {
    for (int i = match.length - 1; i >= 0; i--) {
      if (match[i] != value[i]) return false;
    }
    return true;
  }
}
