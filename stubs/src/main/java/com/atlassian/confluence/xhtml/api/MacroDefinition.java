// Stand-in for Confluence's macro definition: the macro as it stands in the page.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;

import java.util.Optional;

public class MacroDefinition {

    private final MacroId macroIdentifier;

    public MacroDefinition(MacroId macroIdentifier) {
        this.macroIdentifier = macroIdentifier;
    }

    public Optional<MacroId> getMacroIdentifier() {
        return Optional.ofNullable(macroIdentifier);
    }
}
