package com.soldelio.elves.client;

import com.soldelio.elves.JrhElves;
import com.soldelio.elves.entity.ElfProfession;
import com.soldelio.elves.entity.ForgeLean;
import com.soldelio.elves.entity.GreetBow;
import com.soldelio.elves.entity.GuardStance;
import com.soldelio.elves.entity.HighElfBlacksmith;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

/**
 * Renderer for the {@link HighElfBlacksmith} entity.
 *
 * <p>{@link #submit} swaps the rendered model right before drawing: the smith variant for the
 * weaponsmith and toolsmith skins, the town variant for every other skin.</p>
 *
 * <p>Skins are chosen per profession, with a colonist skin overriding the profession skin.</p>
 */
public class HighElfBlacksmithRenderer extends MobRenderer<HighElfBlacksmith, HighElfBlacksmithRenderState, HighElfBlacksmithModel> {

    public static final ModelLayerLocation BLACKSMITH_LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath(JrhElves.MOD_ID, "high_elf_blacksmith"), "main");
    /** Weaponsmith skin. */
    public static final Identifier WEAPONSMITH_TEXTURE =
            Identifier.fromNamespaceAndPath(JrhElves.MOD_ID, "textures/entity/high_elf_weaponsmith.png");
    /** Toolsmith skin. */
    public static final Identifier TOOLSMITH_TEXTURE =
            Identifier.fromNamespaceAndPath(JrhElves.MOD_ID, "textures/entity/high_elf_blacksmith.png");

    /** Profession gear keys: lowercase profession names without underscores. */
    private static final Map<ElfProfession, String> GEAR_KEYS = new EnumMap<>(ElfProfession.class);
    static {
        // Each name is lowercased and its underscores are stripped, so a name like FOO_BAR becomes
        // "foobar".
        for (ElfProfession p : ElfProfession.values()) {
            GEAR_KEYS.put(p, p.name().toLowerCase(Locale.ROOT).replace("_", ""));
        }
    }

    /** Profession → skin texture (colonist is a skin override, not a profession). */
    private static final Map<ElfProfession, Identifier> SKINS;
    public static final Identifier COLONIST_TEXTURE =
            Identifier.fromNamespaceAndPath(JrhElves.MOD_ID, "textures/entity/high_elf_colonist.png");
    static {
        SKINS = new EnumMap<>(ElfProfession.class);
        SKINS.put(ElfProfession.WEAPONSMITH, WEAPONSMITH_TEXTURE);
        SKINS.put(ElfProfession.TOOLSMITH, TOOLSMITH_TEXTURE);
        // GUARD uses the town-guard skin.
        SKINS.put(ElfProfession.GUARD, Identifier.fromNamespaceAndPath(JrhElves.MOD_ID,
                "textures/entity/high_elf_town_guard.png"));
        // Every remaining profession uses textures/entity/high_elf_<name>.png.
        for (ElfProfession p : ElfProfession.values()) {
            // computeIfAbsent keeps the three explicit entries above. Unlike gear keys,
            // underscores are kept, so FOO_BAR maps to high_elf_foo_bar.png.
            SKINS.computeIfAbsent(p, k -> Identifier.fromNamespaceAndPath(JrhElves.MOD_ID,
                    "textures/entity/high_elf_" + k.name().toLowerCase(Locale.ROOT) + ".png"));
        }
    }

    private static final Map<Integer, Integer> DIAG_LAST_LOGGED = new HashMap<>();

    private final ItemModelResolver itemModelResolver;

    // The model drawn during submit is picked from these variants.
    private final HighElfBlacksmithModel classicModel = this.model;
    /**
     * Each variant is baked once per renderer instance, not once per frame.
     */
    private final HighElfBlacksmithModel smithModel =
            new HighElfBlacksmithModel(HighElfLayers.highElfSmith().bakeRoot());
    private final HighElfBlacksmithModel townModel =
            new HighElfBlacksmithModel(HighElfLayers.highElfTown().bakeRoot(), HighElfGear.TOWN);

    @Override
    public void submit(HighElfBlacksmithRenderState state, PoseStack poses,
                       SubmitNodeCollector nodes, CameraRenderState camera) {
        // Route to the active variant per texture, overriding the inherited model field.
        this.model = (state.texture == WEAPONSMITH_TEXTURE || state.texture == TOOLSMITH_TEXTURE)
                ? smithModel : townModel;
        // This must follow the swap, because the superclass draws whatever this.model holds now.
        // The field is reassigned on every call, so one entity's choice never carries over to the
        // next. The check is by reference, which only works because texture always holds one of
        // the static constants. The colonist skin therefore always gets the town model.
        super.submit(state, poses, nodes, camera);
    }

    public HighElfBlacksmithRenderer(EntityRendererProvider.Context ctx) {
        // The superclass model is baked from the classic layer; submit swaps in the smith/town variants.
        super(ctx, new HighElfBlacksmithModel(ctx.bakeLayer(BLACKSMITH_LAYER)), 0.5f);
        this.itemModelResolver = ctx.getItemModelResolver();
        // This layer draws held items from the hand state filled in by extractHumanoidRenderState.
        this.addLayer(new ItemInHandLayer<>(this));
    }

    @Override
    public HighElfBlacksmithRenderState createRenderState() {
        return new HighElfBlacksmithRenderState();
    }

    @Override
    public void extractRenderState(HighElfBlacksmith entity, HighElfBlacksmithRenderState state,
                                   float partialTick) {
        super.extractRenderState(entity, state, partialTick);

        // Populate humanoid renderer state (mainHand/offHand items, pose flags, etc)
        HumanoidMobRenderer.extractHumanoidRenderState(entity, state, partialTick, itemModelResolver);

        // A colonist skin overrides any profession. Every profession has a SKINS entry, so the
        // weaponsmith default is only reached when the profession is null.
        state.texture = entity.hasColonistSkin()
                ? COLONIST_TEXTURE
                : SKINS.getOrDefault(entity.getProfession(), WEAPONSMITH_TEXTURE);
        state.gearKey = entity.hasColonistSkin() ? "colonist" : GEAR_KEYS.get(entity.getProfession());

        // The greeting bow wins; otherwise the forge lean, raised to the guard stance where that is larger.
        float degX = 0f;
        int bowTicksLeft = entity.getBowTicksRemaining();
        // While the bow timer runs, the forge lean and guard stance are ignored.
        if (bowTicksLeft > 0) {
            // t counts up from the start of the bow. With 20 ticks remaining and partialTick 0.5,
            // t is 32 - 20 + 0.5 = 12.5.
            float t = (GreetBow.TOTAL_TICKS - bowTicksLeft) + partialTick;
            degX = GreetBow.MAX_ANGLE_DEG * GreetBow.progress(t);
        } else {
            float work = entity.workLeanAmount(partialTick);
            if (work > 0f) {
                // Adding partialTick keeps the lean cycle smooth between ticks instead of stepping
                // once per tick.
                float phase = (entity.tickCount + partialTick);
                float leanMax = ForgeLean.MAX_ANGLE_DEG * ForgeLean.shape(work);
                degX = leanMax * ForgeLean.cycle(phase);
            }
            float stance = entity.combatStanceAmount(partialTick);
            if (stance > 0f) {
                // The stance only ever raises the lean and never lowers a larger forge lean.
                degX = Math.max(degX, 12.0f * GuardStance.shape(stance));
            }
        }
        state.inclineDeg = degX;
    }

    @Override
    public Identifier getTextureLocation(HighElfBlacksmithRenderState state) {
        return state.texture;
    }
}
