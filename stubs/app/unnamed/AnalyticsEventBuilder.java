// Stand-in for an analytics library's event builder: collects the numbered parameters of one hit.
package unnamed;

public class AnalyticsEventBuilder {

	private StringBuilder params = new StringBuilder();

	public AnalyticsEventBuilder addParam(int index, String name, String value) {
		params.append(" [").append(index).append("] ").append(name).append('=').append(value);
		return this;
	}

	@Override
	public String toString() {
		return params.toString();
	}
}
