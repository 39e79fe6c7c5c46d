package net.sollatro.oce.model;

/**
 * Base Model that is used to track common attributes across all CLI models
 *
 * @param <T> The BaseModel derived Class this Model represents
 */

public abstract class BaseModel<T extends BaseModel<?>> implements CliModel {

    /**
     * Self-typed builder: B lets getThis() return the concrete builder, and T is the model type
     * that build() produces.
     */
    public static abstract class Builder<B extends Builder<?, ?>, T extends BaseModel<?>> {

        protected abstract B getThis();
        public abstract T build();

    }

}
