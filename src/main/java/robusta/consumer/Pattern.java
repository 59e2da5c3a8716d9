/*
 * Empty base type for the items passed through the consumer queues.
 */
package robusta.consumer;

public abstract class Pattern {

}
