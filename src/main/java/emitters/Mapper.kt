/*
 * Declares a function type that maps inputs and is also an Emitter, plus a builder.
 */
package emitters

interface Mapper<T,V>:(T) -> V,Emitter<V> {
 fun map ( input:T):V;
 fun toBuilder() : MapperBuilder<T,V>;
 interface MapperBuilder<T,V>:(T) -> V,Emitter.Receiver{

 }
}
