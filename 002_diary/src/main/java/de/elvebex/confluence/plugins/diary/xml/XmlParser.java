/*
 * Parses Confluence storage-format XML with Jsoup's XML parser and gives access to its structured
 * macros, especially diary macros wrapped as XmlDiaryMacro. The wrappers share this parser's
 * document, so edits made through them appear in toString. toString serializes the whole document
 * back as compact XHTML.
 */
package de.elvebex.confluence.plugins.diary.xml;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class XmlParser {
    private final Document document;

    public XmlParser(String xml) {
        // XML mode keeps the namespaced ac: tags as written. Turning off pretty printing and
        // indentation means serializing adds no whitespace to the stored content.
        document = Jsoup.parse(xml, "", Parser.xmlParser());
        document.outputSettings()
                .syntax(Document.OutputSettings.Syntax.xml)
                .escapeMode(Entities.EscapeMode.xhtml)
                .indentAmount(0)
                .prettyPrint(false);
    }

    /**
     * True when the document contains any task list, any inline comment marker, or any structured
     * macro, including diary macros.
     */
    public boolean hasMacrosOrTasklists() {
        boolean hasTasklists = document.getElementsByTag("ac:task-list").size() > 0;
        boolean hasInlineComments = document.getElementsByTag("ac:inline-comment-marker").size() > 0;
        return hasInlineComments || hasTasklists || getMacros().size() > 0;
    }

    public Elements getMacros() {
        return document.getElementsByTag("ac:structured-macro");
    }

    private Stream<XmlDiaryMacro> getDiaryMacrosStream() {
        return getMacros().stream()
                .filter(macro -> "diary".equals(macro.attr("ac:name")))
                .map(XmlDiaryMacro::new);
    }
    public List<XmlDiaryMacro> getDiaryMacros() {
        return getDiaryMacrosStream().collect(Collectors.toList());
    }

    /**
     * A null id matches nothing; otherwise the first diary macro whose ac:macro-id equals the id
     * is returned.
     */
    public Optional<XmlDiaryMacro> getDiaryById(String id) {
        final Optional<XmlDiaryMacro> result;
        if (id == null) {
            result = Optional.empty();
        } else {
            result = getDiaryMacrosStream()
                    .filter(diaryMacro -> id.equals(diaryMacro.getId()))
                    .findFirst();
        }
        return result;
    }

    @Override
    public String toString() {
        return document.toString();
    }
}
