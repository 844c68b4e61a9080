package co.garlador.garlador;

import java.util.List;

/**
 * This type token is here in order to workaround Java's type erasure
 * Without it, the type will not be serialized correctly, and GSON will
 * end up deserializing the JSON into a list of LinkedTreeMaps instead of Events.
 */
final class EventListTypeToken extends com.google.gson.reflect.TypeToken<List<ShareRecord>> {}
