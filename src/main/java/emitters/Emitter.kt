/*
 * Declares an Emitter interface with a nested Receiver; both only extend other interfaces.
 */
package emitters

interface Emitter<V>:b.f.a_2<V>{
      interface Receiver:b.f.d_2{
      }
}
