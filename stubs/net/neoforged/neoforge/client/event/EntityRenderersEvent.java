// Stand-in for NeoForge's net.neoforged.neoforge.client.event.EntityRenderersEvent: only what the mod uses.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;

/**
 * The mod-bus events that set up entity rendering. Each records what is registered, and the host
 * reads it back (the getters are the stand-in's own) to bake the layers and build the renderers.
 */
public abstract class EntityRenderersEvent extends Event {

    /** Posted first: every model layer is registered here, before any renderer bakes one. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> definitions = new LinkedHashMap<>();

        public void registerLayerDefinition(ModelLayerLocation layerLocation, Supplier<LayerDefinition> supplier) {
            if (definitions.putIfAbsent(layerLocation, supplier) != null) {
                throw new IllegalArgumentException("Duplicate layer registration for " + layerLocation);
            }
        }

        /** Stand-in: the registered layers, in registration order. */
        public Map<ModelLayerLocation, Supplier<LayerDefinition>> getLayerDefinitions() {
            return Collections.unmodifiableMap(definitions);
        }
    }

    /** Posted after the layers: one renderer factory per entity type. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> renderers = new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType,
                                                               EntityRendererProvider<T> provider) {
            renderers.put(entityType, provider);
        }

        /** Stand-in: the registered factories, by entity type, in registration order. */
        public Map<EntityType<?>, EntityRendererProvider<?>> getRenderers() {
            return Collections.unmodifiableMap(renderers);
        }
    }
}
