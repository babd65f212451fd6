// Stand-in for Minecraft's net.minecraft.world.item.component.WrittenBookContent: only what the mod uses.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

/** A signed book: title, author, copy generation and pages. */
public record WrittenBookContent(Filterable<String> title, String author, int generation,
                                 List<Filterable<Component>> pages, boolean resolved) {
    /** Saved as plain text: the title, author, generation and the pages' text (styles are not kept). */
    public static final Codec<WrittenBookContent> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("title").forGetter(book -> book.title().raw()),
            Codec.STRING.fieldOf("author").forGetter(WrittenBookContent::author),
            Codec.INT.optionalFieldOf("generation", 0).forGetter(WrittenBookContent::generation),
            Codec.STRING.listOf().fieldOf("pages").forGetter(
                    book -> book.pages().stream().map(page -> page.raw().getString()).toList()),
            Codec.BOOL.optionalFieldOf("resolved", false).forGetter(WrittenBookContent::resolved)
    ).apply(i, (title, author, generation, pages, resolved) -> new WrittenBookContent(
            Filterable.passThrough(title), author, generation,
            pages.stream().map(text -> Filterable.<Component>passThrough(Component.literal(text))).toList(),
            resolved)));
}
