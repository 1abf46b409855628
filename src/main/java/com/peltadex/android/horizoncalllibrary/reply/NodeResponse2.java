/*
 * Holds one decoded node reply: a status, the raw comma-separated reply text, a list of generic
 * entries and a final-response flag. The constructor splits the reply text into call fields, and
 * the getters return them unchanged. Every field is final and is set once in the constructor, so
 * an instance does not change after it is built. A reply that is empty or has fewer than nine
 * comma fields leaves every parsed field at zero, an empty callee id and default coefficients.
 * equals and hashCode compare and mix the same set of fields.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import com.peltadex.android.horizoncalllibrary.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class NodeResponse2 implements NodeResponse {

    /**
     * Shared instance built with status code 0, which ReplyStatus.fromCode maps to VlaMode, a new
     * empty entry list and the final flag set.
     */
    public static final NodeResponse EMPTY = create(0, "", new ArrayList<String>(), true);

    private final ReplyStatus status;
    private final String nodeReply;
    private final List<String> genericData;
    private final boolean isFinalResponse;
    private final long conversationId;
    private final String terminalIdOfCallee;
    private final VoipCoefficients localCoefs;
    private final VoipCoefficients localMtCoefs;
    /**
     * Parsed from the sixth comma field (index 5); getResultCode returns this value.
     */
    private final int creditBalance;

    private final long numberToReserve;
    private final int tcpPort;
    private final long callerId;

    /**
     * True only when a field exists after the parsed call fields (index 9, or index 12 when the
     * second coefficient triple is present) and that field is not exactly the text 0.
     */
    private final boolean hasExtraFlag;

    public NodeResponse2(final int status, final String nodeReply, final List<String> genericData, final boolean isFinalResponse) {
        super();
        // The int is narrowed to a byte before lookup, so 200 becomes -56 and still matches OK,
        // whose code is also (byte) 200.
        this.status = ReplyStatus.fromCode((byte) status);
        this.nodeReply = nodeReply;
        // The list is kept by reference, so later changes the caller makes to it show through
        // getMessages.
        this.genericData = genericData;
        this.isFinalResponse = isFinalResponse;

        if (StringUtils.isNotEmpty(this.nodeReply)) {
        	// String.split drops trailing empty strings, so a reply that ends in empty fields
        	// yields fewer parts than its commas suggest and can fall below the nine-field
        	// threshold.
        	String[] sp = this.nodeReply.split(",");
        	
        	// At least nine fields are needed: conversation id, callee terminal, three local
        	// coefficient parts, balance, number to reserve, TCP port and caller id. A non-numeric
        	// value in any numeric slot throws NumberFormatException out of the constructor.
        	if(sp.length > 8) {
	            this.conversationId = Long.parseLong(sp[0]);
	            this.terminalIdOfCallee = sp[1];
	            this.localCoefs = new VoipCoefficients(sp[2], sp[3], sp[4]);
	            this.creditBalance = Integer.parseInt(sp[5]);
	            this.numberToReserve = Long.parseLong(sp[6]);
	            this.tcpPort = Integer.parseInt(sp[7]);
	            // idx marks the first field after the nine required ones and moves to 12 when the
	            // second coefficient triple is read.
	            int idx = 9;
	            this.callerId = Long.parseLong(sp[8]);
	            
	            // Only replies with twelve or more fields carry a second coefficient triple at
	            // indexes 9 to 11. With ten or eleven fields, index 9 is read as the flag instead.
	            if (sp.length > 11) {
	            	this.localMtCoefs = new VoipCoefficients(sp[9], sp[10], sp[11]);
	            	idx = 12;
	            } else {
	            	this.localMtCoefs = new VoipCoefficients();
	            }
	            
	            // Worked cases: 9 fields gives idx 9 and no flag, and 10 fields reads the flag
	            // from index 9. 12 fields gives idx 12 and no flag, and 13 fields reads
	            // coefficients from 9 to 11 and the flag from 12.
	            if (idx < sp.length) {
	            	this.hasExtraFlag = !sp[idx++].equals("0");
	            } else {
	            	this.hasExtraFlag = false;
	            }
        	} else {
        		// With fewer than nine fields the raw text is still kept in nodeReply, but nothing
        		// is parsed from it.
        		this.conversationId = 0;
                this.terminalIdOfCallee = "";
                this.localCoefs = new VoipCoefficients();
                this.localMtCoefs = new VoipCoefficients();
                this.creditBalance = 0;
                this.numberToReserve = 0;
                this.tcpPort = 0;
                this.callerId = 0;
                this.hasExtraFlag = false;
        	}
        } else {
            this.conversationId = 0;
            this.terminalIdOfCallee = "";
            this.localCoefs = new VoipCoefficients();
            this.localMtCoefs = new VoipCoefficients();
            this.creditBalance = 0;
            this.numberToReserve = 0;
            this.tcpPort = 0;
            this.callerId = 0;
            this.hasExtraFlag = false;
        }
    }

    public final static NodeResponse create(final int status, final String nodeReply, final List<String> genericData, final boolean isFinalResponse) {
        return new NodeResponse2(status, nodeReply, genericData, isFinalResponse);
    }

    @Override
    public ReplyStatus getStatus() {
        return status;
    }

    @Override
    public List<String> getMessages() {
        return genericData;
    }

    @Override
    public boolean isFinalResponse() {
        return isFinalResponse;
    }

    @Override
    public long getConversationId() {
        return conversationId;
    }

    @Override
    public String getCalleeTerminal() {
        return terminalIdOfCallee;
    }

    @Override
    public VoipCoefficients getLocalCoefs() {
        return localCoefs;
    }

    @Override
    public VoipCoefficients getLocalMtCoefs() {
        return localMtCoefs;
    }

    /**
     * Returns the value parsed from field index 5, the same value stored as creditBalance.
     */
    @Override
    public int getResultCode() {
        return creditBalance;
    }

    @Override
    public long getNumberToReserve() {
        return numberToReserve;
    }

    @Override
    public int getTcpPort() {
        return tcpPort;
    }


    @Override
    public long getCallerId() {
        return callerId;
    }

    @Override
    public boolean hasExtraFlag() {
        return hasExtraFlag;
    }

    @Override
    public boolean equals(final Object obj) {
        // Requires the exact same runtime class, so a subclass instance never equals a
        // NodeResponse2. Nullable reference fields are compared null-safely.
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final NodeResponse2 other = (NodeResponse2) obj;
        if (callerId != other.callerId) return false;
        if (conversationId != other.conversationId) return false;
        if (creditBalance != other.creditBalance) return false;
        if (genericData == null) {
            if (other.genericData != null) return false;
        } else if (!genericData.equals(other.genericData)) return false;
        if (isFinalResponse != other.isFinalResponse) return false;
        if (localCoefs == null) {
            if (other.localCoefs != null) return false;
        } else if (!localCoefs.equals(other.localCoefs)) return false;
        if (localMtCoefs == null) {
            if (other.localMtCoefs != null) return false;
        } else if (!localMtCoefs.equals(other.localMtCoefs)) return false;
        if (nodeReply == null) {
            if (other.nodeReply != null) return false;
        } else if (!nodeReply.equals(other.nodeReply)) return false;
        if (numberToReserve != other.numberToReserve) return false;
        if (status != other.status) return false;
        if (tcpPort != other.tcpPort) return false;
        if (terminalIdOfCallee == null) {
            if (other.terminalIdOfCallee != null) return false;
        } else if (!terminalIdOfCallee.equals(other.terminalIdOfCallee)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier mix: each long is folded by xoring its high and low 32
        // bits, and the boolean adds 1231 or 1237 as Boolean.hashCode does.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (callerId ^ (callerId >>> 32));
        result = prime * result + (int) (conversationId ^ (conversationId >>> 32));
        result = prime * result + creditBalance;
        result = prime * result + ((genericData == null) ? 0 : genericData.hashCode());
        result = prime * result + (isFinalResponse ? 1231 : 1237);
        result = prime * result + ((localCoefs == null) ? 0 : localCoefs.hashCode());
        result = prime * result + ((localMtCoefs == null) ? 0 : localMtCoefs.hashCode());
        result = prime * result + ((nodeReply == null) ? 0 : nodeReply.hashCode());
        result = prime * result + (int) (numberToReserve ^ (numberToReserve >>> 32));
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        result = prime * result + tcpPort;
        result = prime * result + ((terminalIdOfCallee == null) ? 0 : terminalIdOfCallee.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints the raw reply text next to the parsed fields, so the same values appear twice in
        // different forms.
        return "NodeResponse [status=" + status + ", nodeReply=" + nodeReply + ", genericData=" + genericData
                + ", isFinalResponse=" + isFinalResponse + ", conversationId=" + conversationId
                + ", terminalIdOfCallee=" + terminalIdOfCallee + ", localCoefs=" + localCoefs + ", localMtCoefs="
                + localMtCoefs + ", creditBalance=" + creditBalance + ", numberToReserve=" + numberToReserve
                + ", tcpPort=" + tcpPort + ", callerId=" + callerId + "]";
    }
}
