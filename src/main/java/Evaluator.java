/**
 * Single callback computing an int from an ActorType through evaluate.
 */
public interface Evaluator 
{
	public abstract int evaluate(ActorType input);
}
