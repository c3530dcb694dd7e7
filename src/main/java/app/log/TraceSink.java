/*
 * The contract for trace outputs: write receives one finished line, and open prepares the output.
 */
package app.log;

public interface TraceSink
{
	void write(String line);
	void open();
}
