/*
 * Builds the SDK's two shared Jackson mappers lazily, the first time each is used, and gives both
 * the same base setup from createMapper. The validating mapper adds a module whose modifier wraps
 * the deserializer of every Validatable class. Reading such an object then fails with a mapping
 * error when the object reports itself as not valid. Java callers reach both mappers through the
 * static getters.
 */
package com.zendelix.sdk.api

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.BeanDescription
import com.fasterxml.jackson.databind.DeserializationConfig
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.zendelix.sdk.objects.Validatable

/**
 * The SDK's shared Jackson mappers. The validating mapper also rejects every object that implements
 * [Validatable] and reports itself as not valid.
 */
object ObjectMappers {

    @get:JvmName("sharedMapperValue")
    val sharedMapper: ObjectMapper by lazy { createMapper() }

    @get:JvmName("sharedValidatingMapperValue")
    val sharedValidatingMapper: ObjectMapper by lazy {
        // Each createMapper call makes a new mapper, so registering the validation module here
        // leaves sharedMapper without it.
        createMapper().registerModule(SimpleModule("validation").setDeserializerModifier(ValidationModifier()))
    }

    @JvmStatic
    fun getSharedMapper(): ObjectMapper = sharedMapper

    @JvmStatic
    fun getSharedValidatingMapper(): ObjectMapper = sharedValidatingMapper

    /**
     * Unknown JSON properties are skipped, beans without properties are written as an empty object
     * instead of failing, and null fields are left out when writing.
     */
    private fun createMapper(): ObjectMapper = ObjectMapper()
        .registerModule(KotlinModule.Builder().build())
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)

    /**
     * Jackson asks once per bean class, while it builds that class's deserializer, so the
     * Validatable check is not repeated on each read.
     */
    private class ValidationModifier : BeanDeserializerModifier() {
        override fun modifyDeserializer(
            config: DeserializationConfig,
            beanDesc: BeanDescription,
            deserializer: JsonDeserializer<*>
        ): JsonDeserializer<*> =
            if (Validatable::class.java.isAssignableFrom(beanDesc.beanClass)) ValidatingDeserializer(deserializer) else deserializer
    }

    private class ValidatingDeserializer(delegate: JsonDeserializer<*>) : DelegatingDeserializer(delegate), ResolvableDeserializer {
        /**
         * Jackson calls this when it rebuilds the delegate during resolution or contextualization,
         * so the rebuilt deserializer stays wrapped in validation.
         */
        override fun newDelegatingInstance(newDelegatee: JsonDeserializer<*>): JsonDeserializer<*> = ValidatingDeserializer(newDelegatee)

        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Any? {
            // The wrapped deserializer reads the whole object before the check, and a null result
            // passes through unchecked.
            val value = super.deserialize(p, ctxt)
            if (value is Validatable && !value.isValid()) {
                throw JsonMappingException.from(p, "Invalid ${value.javaClass.simpleName}")
            }
            return value
        }
    }
}
