package unnamed;

public final class DeflateStream
{
    public byte[] nextIn;
    public int nextInIndex;
    public int availIn;
    public long totalIn;
    public byte[] nextOut;
    public int nextOutIndex;
    public int availOut;
    public long totalOut;
    public String msg;
    DeflateState state;
    DeflateInitState initState;
    int dataType;
    Checksum checksum;

    public DeflateStream()
    {
        this(new AdlerChecksum());
    }

    private DeflateStream(Checksum checksum)
    {
        this.checksum = checksum;
    }

    public final int reset()
    {
        this.initState = new DeflateInitState(this);
        DeflateInitState initState1 = this.initState;
        initState1.stream.msg = null;
        initState1.blocks = null;
        initState1.wrap = 0;
        initState1.wrap = 1;
        if (initState1.blocks != null && initState1.windowBits != 15)
        {
            TreeBuffer treeBuffer1 = initState1.blocks;
            treeBuffer1.reset();
            treeBuffer1.window = null;
            treeBuffer1.huffmanTables = null;
            initState1.blocks = null;
        }
        initState1.windowBits = 15;
        initState1.blocks = new TreeBuffer(initState1.stream);
        if(initState1.stream != null)
        {
            DeflateStream deflateStream1 = initState1.stream;
            DeflateStream deflateStream2 = initState1.stream;
            deflateStream2.totalOut = 0L;
            deflateStream1.totalIn = 0L;
            initState1.stream.msg = null;
            initState1.mode = 14;
            initState1.needBytes = -1;
            initState1.blocks.reset();
        }
        return 0;
    }

    public final int init(int compression)
    {
        int i = 0;
        this.state = new DeflateState(this);
        DeflateState deflatestate = this.state;
        deflatestate.stream.msg = null;
        
        if (compression == -1)
        {
            compression = 6;
        }
        
        if (compression >= 0 && compression <= 9)
        {
            deflatestate.stream.state = deflatestate;
            deflatestate.wrap = 1;
            deflatestate.windowBits = 15;
            deflatestate.windowSize = 1 << deflatestate.windowBits;
            deflatestate.windowMask = deflatestate.windowSize - 1;
            deflatestate.hashBits = 15;
            deflatestate.hashSize = 1 << deflatestate.hashBits;
            deflatestate.hashMask = deflatestate.hashSize - 1;
            deflatestate.hashShift = (deflatestate.hashBits + 3 - 1) / 3;
            deflatestate.window = new byte[deflatestate.windowSize * 2];
            deflatestate.prev = new short[deflatestate.windowSize];
            deflatestate.head = new short[deflatestate.hashSize];
            deflatestate.litBufSize = 16384;
            deflatestate.pendingBuf = new byte[deflatestate.litBufSize * 3];
            deflatestate.pendingBufSize = deflatestate.litBufSize * 3;
            deflatestate.distBuf = deflatestate.litBufSize;
            deflatestate.literalBuf = new byte[deflatestate.litBufSize];
            deflatestate.level = compression;
            deflatestate.strategy = 0;
            deflatestate.method = 8;
            DeflateStream deflatestream = deflatestate.stream;
            deflatestate.stream.totalOut = 0L;
            deflatestream.totalIn = 0L;
            deflatestate.stream.msg = null;
            deflatestate.stream.dataType = 2;
            deflatestate.pending = 0;
            deflatestate.pendingOut = 0;
            if (deflatestate.wrap < 0)
            {
                deflatestate.wrap = -deflatestate.wrap;
            }
            deflatestate.status = deflatestate.wrap != 0 ? 0x2a : 0x71;
            deflatestate.stream.checksum.reset();
            deflatestate.lastFlush = 0;
            deflatestate.literalDesc.dynTree = deflatestate.dynLiteralTree;
            deflatestate.literalDesc.staticDesc = TreeConstants.staticLiteralDesc;
            deflatestate.distDesc.dynTree = deflatestate.dynDistTree;
            deflatestate.distDesc.staticDesc = TreeConstants.staticDistDesc;
            deflatestate.bitLengthDesc.dynTree = deflatestate.bitLengthTree;
            deflatestate.bitLengthDesc.staticDesc = TreeConstants.staticBitLengthDesc;
            deflatestate.bitBuf = 0;
            deflatestate.bitsValid = 0;
            deflatestate.lastEobLength = 8;
            deflatestate.initBlock();
            deflatestate.windowBufferSize = deflatestate.windowSize * 2;
            deflatestate.head[deflatestate.hashSize - 1] = 0;
            for (int j = 0; j < deflatestate.hashSize - 1; j++)
            {
                deflatestate.head[j] = 0;
            }
            deflatestate.maxLazyMatch = DeflateState.configTable[deflatestate.level].maxLazy;
            deflatestate.goodMatch = DeflateState.configTable[deflatestate.level].goodLength;
            deflatestate.niceMatch = DeflateState.configTable[deflatestate.level].niceLength;
            deflatestate.maxChainLength = DeflateState.configTable[deflatestate.level].maxChain;
            deflatestate.strStart = 0;
            deflatestate.blockStart = 0;
            deflatestate.lookahead = 0;
            deflatestate.prevLength = 2;
            deflatestate.matchLength = 2;
            deflatestate.matchAvailable = 0;
            deflatestate.insertHash = 0;
        }
        else
        {
            i = -2;
        }
        return i;
    }

    public final int end()
    {
        if(initState == null)
        {
            return -2;
        } else
        {
            return initState.end();
        }
    }

    public final int deflate()
    {
        int ret = 0;
        if(state == null)
        {
            ret = -2;
        } else
        {
            DeflateState deflatestate = state;
            if(deflatestate.stream.nextOut != null && (deflatestate.stream.nextIn != null || deflatestate.stream.availIn == 0) && deflatestate.status != 666)
            {
                if(deflatestate.stream.availOut == 0)
                {
                    deflatestate.stream.msg = DeflateState.errorMessages[7];
                    return -5;
                }
                int oldFlush = deflatestate.lastFlush;
                deflatestate.lastFlush = 1;
                if(deflatestate.status == 42)
                {
                    if(deflatestate.wrap == 2)
                    {
                        GzipHeader gzipHeader = deflatestate.getGzipHeader();
                        int flags = gzipHeader.text ? 1 : 0;
                        if(gzipHeader.headerCrc)
                        {
                            flags |= 2;
                        }
                        if(gzipHeader.extra != null)
                        {
                            flags |= 4;
                        }
                        if(gzipHeader.name != null)
                        {
                            flags |= 8;
                        }
                        if(gzipHeader.comment != null)
                        {
                            flags |= 0x10;
                        }
                        int extraFlags;
                        if(deflatestate.level == 1)
                        {
                            extraFlags = 4;
                        } else
                        if(deflatestate.level == 9)
                        {
                            extraFlags = 2;
                        } else
                        {
                            extraFlags = 0;
                        }
                        // gzip magic number
                        deflatestate.putShort(-29921);
                        deflatestate.putByte((byte)8);
                        deflatestate.putByte((byte)flags);
                        deflatestate.putByte((byte)(int)gzipHeader.time);
                        deflatestate.putByte((byte)(int)(gzipHeader.time >> 8));
                        deflatestate.putByte((byte)(int)(gzipHeader.time >> 16));
                        deflatestate.putByte((byte)(int)(gzipHeader.time >> 24));
                        deflatestate.putByte((byte)extraFlags);
                        deflatestate.putByte((byte)gzipHeader.os);
                        if(gzipHeader.extra != null)
                        {
                            deflatestate.putByte((byte)gzipHeader.extra.length);
                            deflatestate.putByte((byte)(gzipHeader.extra.length >> 8));
                            deflatestate.putBytes(gzipHeader.extra, 0, gzipHeader.extra.length);
                        }
                        if(gzipHeader.name != null)
                        {
                            deflatestate.putBytes(gzipHeader.name, 0, gzipHeader.name.length);
                            deflatestate.putByte((byte)0);
                        }
                        if(gzipHeader.comment != null)
                        {
                            deflatestate.putBytes(gzipHeader.comment, 0, gzipHeader.comment.length);
                            deflatestate.putByte((byte)0);
                        }
                        deflatestate.status = 0x71;
                    } else
                    {
                        int cinfo = deflatestate.windowBits - 8 << 4;
                        int header = 8 + cinfo << 8;
                        int levelFlags = (deflatestate.level - 1 & 0xff) >> 1;
                        if(levelFlags > 3)
                        {
                            levelFlags = 3;
                        }
                        int headerBits = header | levelFlags << 6;
                        if(deflatestate.strStart != 0)
                        {
                            headerBits |= 0x20;
                        }
                        int checkedHeader = headerBits + (31 - headerBits % 31);
                        deflatestate.status = 0x71;
                        deflatestate.putShortMSB(checkedHeader);
                        if(deflatestate.strStart != 0)
                        {
                            long checksumValue = deflatestate.stream.checksum.getValue();
                            deflatestate.putShortMSB((int)(checksumValue >>> 16));
                            deflatestate.putShortMSB((int)(checksumValue & 0xffffL));
                        }
                    }
                    deflatestate.stream.checksum.reset();
                }
                if(deflatestate.pending != 0)
                {
                    deflatestate.stream.flushPending();
                    if(deflatestate.stream.availOut == 0)
                    {
                        deflatestate.lastFlush = -1;
                        return 0;
                    }
                } else
                if(deflatestate.stream.availIn == 0 && oldFlush > 0)
                {
                    deflatestate.stream.msg = DeflateState.errorMessages[7];
                    return -5;
                }
                if(deflatestate.status == 666 && deflatestate.stream.availIn != 0)
                {
                    deflatestate.stream.msg = DeflateState.errorMessages[7];
                    return -5;
                }
                if(deflatestate.stream.availIn != 0 || deflatestate.lookahead != 0 || deflatestate.status != 666)
                {
                    int blockState = -1;
                    switch (DeflateState.configTable[deflatestate.level].function)
                    {
                        case 0:
                        {
                            // store blocks without compression
                            int maxBlockSize = 65535 <= deflatestate.pendingBufSize - 5 ? 65535 : deflatestate.pendingBufSize - 5;
                            do
                            {
                                if(deflatestate.lookahead <= 1)
                                {
                                    deflatestate.fillWindow();
                                    int available = deflatestate.lookahead;
                                    if(deflatestate.lookahead == 0)
                                    {
                                        deflatestate.flushBlockOnly();
                                        if(deflatestate.stream.availOut == 0)
                                        {
                                            blockState = 0;
                                        } else
                                        {
                                            blockState = 1;
                                        }
                                        break;
                                    }
                                }
                                deflatestate.strStart += deflatestate.lookahead;
                                deflatestate.lookahead = 0;
                                int blockEnd = deflatestate.blockStart + maxBlockSize;
                                if(deflatestate.strStart == 0 || deflatestate.strStart >= blockEnd)
                                {
                                    deflatestate.lookahead = deflatestate.strStart - blockEnd;
                                    deflatestate.strStart = blockEnd;
                                    deflatestate.flushBlockOnly();
                                    if(deflatestate.stream.availOut == 0)
                                    {
                                        blockState = 0;
                                        break;
                                    }
                                }
                                if(deflatestate.strStart - deflatestate.blockStart >= deflatestate.windowSize - 262)
                                {
                                    deflatestate.flushBlockOnly();
                                    if(deflatestate.stream.availOut == 0)
                                    {
                                        blockState = 0;
                                        break;
                                    }
                                }
                            } while(true);
                            break;
                        }
                        case 1:
                        {
                            // fast matching without lazy evaluation
                            int kLimit = 0;
                            do
                            {
                                if(deflatestate.lookahead < 262)
                                {
                                    deflatestate.fillWindow();
                                    int available = deflatestate.lookahead;
                                    if(deflatestate.lookahead == 0)
                                    {
                                        deflatestate.flushBlockOnly();
                                        if(deflatestate.stream.availOut == 0)
                                        {
                                            blockState = 0;
                                        } else
                                        {
                                            blockState = 1;
                                        }
                                        break;
                                    }
                                }
                                if(deflatestate.lookahead >= 3)
                                {
                                    deflatestate.insertHash = (deflatestate.insertHash << deflatestate.hashShift ^ deflatestate.window[deflatestate.strStart + 2] & 0xff) & deflatestate.hashMask;
                                    kLimit = deflatestate.head[deflatestate.insertHash] & 0xffff;
                                    deflatestate.prev[deflatestate.strStart & deflatestate.windowMask] = deflatestate.head[deflatestate.insertHash];
                                    deflatestate.head[deflatestate.insertHash] = (short)deflatestate.strStart;
                                }
                                if(kLimit != 0L && (deflatestate.strStart - kLimit & 0xffff) <= deflatestate.windowSize - 262 && deflatestate.strategy != 2)
                                {
                                    deflatestate.matchLength = deflatestate.longestMatch(kLimit);
                                }
                                boolean mustFlush;
                                if(deflatestate.matchLength >= 3)
                                {
                                    mustFlush = deflatestate.tally(deflatestate.strStart - deflatestate.matchStart, deflatestate.matchLength - 3);
                                    deflatestate.lookahead -= deflatestate.matchLength;
                                    if(deflatestate.matchLength <= deflatestate.maxLazyMatch && deflatestate.lookahead >= 3)
                                    {
                                        deflatestate.matchLength--;
                                        do
                                        {
                                            deflatestate.strStart++;
                                            deflatestate.insertHash = (deflatestate.insertHash << deflatestate.hashShift ^ deflatestate.window[deflatestate.strStart + 2] & 0xff) & deflatestate.hashMask;
                                            kLimit = deflatestate.head[deflatestate.insertHash] & 0xffff;
                                            deflatestate.prev[deflatestate.strStart & deflatestate.windowMask] = deflatestate.head[deflatestate.insertHash];
                                            deflatestate.head[deflatestate.insertHash] = (short)deflatestate.strStart;
                                        } while(--deflatestate.matchLength != 0);
                                        deflatestate.strStart++;
                                    } else
                                    {
                                        deflatestate.strStart += deflatestate.matchLength;
                                        deflatestate.matchLength = 0;
                                        deflatestate.insertHash = deflatestate.window[deflatestate.strStart] & 0xff;
                                        deflatestate.insertHash = (deflatestate.insertHash << deflatestate.hashShift ^ deflatestate.window[deflatestate.strStart + 1] & 0xff) & deflatestate.hashMask;
                                    }
                                } else
                                {
                                    mustFlush = deflatestate.tally(0, deflatestate.window[deflatestate.strStart] & 0xff);
                                    deflatestate.lookahead--;
                                    deflatestate.strStart++;
                                }
                                if(mustFlush)
                                {
                                    deflatestate.flushBlockOnly();
                                    if(deflatestate.stream.availOut == 0)
                                    {
                                        blockState = 0;
                                        break;
                                    }
                                }
                            } while(true);
                            break;
                        }
                        case 2:
                        {
                            // matching with lazy evaluation
                            int hashHead = 0;
                            do
                            {
                                int maxInsert;
                                if(deflatestate.lookahead < 262)
                                {
                                    deflatestate.fillWindow();
                                    maxInsert = deflatestate.lookahead;
                                    if(deflatestate.lookahead == 0)
                                    {
                                        if(deflatestate.matchAvailable != 0)
                                        {
                                            deflatestate.tally(0, deflatestate.window[deflatestate.strStart - 1] & 0xff);
                                            deflatestate.matchAvailable = 0;
                                        }
                                        deflatestate.flushBlockOnly();
                                        if(deflatestate.stream.availOut == 0)
                                        {
                                            blockState = 0;
                                        } else
                                        {
                                            blockState = 1;
                                        }
                                        break;
                                    }
                                }
                                if(deflatestate.lookahead >= 3)
                                {
                                    deflatestate.insertHash = (deflatestate.insertHash << deflatestate.hashShift ^ deflatestate.window[deflatestate.strStart + 2] & 0xff) & deflatestate.hashMask;
                                    hashHead = deflatestate.head[deflatestate.insertHash] & 0xffff;
                                    deflatestate.prev[deflatestate.strStart & deflatestate.windowMask] = deflatestate.head[deflatestate.insertHash];
                                    deflatestate.head[deflatestate.insertHash] = (short)deflatestate.strStart;
                                }
                                deflatestate.prevLength = deflatestate.matchLength;
                                deflatestate.prevMatch = deflatestate.matchStart;
                                deflatestate.matchLength = 2;
                                if(hashHead != 0 && deflatestate.prevLength < deflatestate.maxLazyMatch && (deflatestate.strStart - hashHead & 0xffff) <= deflatestate.windowSize - 262)
                                {
                                    if(deflatestate.strategy != 2)
                                    {
                                        deflatestate.matchLength = deflatestate.longestMatch(hashHead);
                                    }
                                    if(deflatestate.matchLength <= 5 && (deflatestate.strategy == 1 || deflatestate.matchLength == 3 && deflatestate.strStart - deflatestate.matchStart > 4096))
                                    {
                                        deflatestate.matchLength = 2;
                                    }
                                }
                                if(deflatestate.prevLength >= 3 && deflatestate.matchLength <= deflatestate.prevLength)
                                {
                                    maxInsert = (deflatestate.strStart + deflatestate.lookahead) - 3;
                                    boolean mustFlush = deflatestate.tally((deflatestate.strStart - 1) - deflatestate.prevMatch, deflatestate.prevLength - 3);
                                    deflatestate.lookahead -= deflatestate.prevLength - 1;
                                    deflatestate.prevLength -= 2;
                                    do
                                    {
                                        if(++deflatestate.strStart <= maxInsert)
                                        {
                                            deflatestate.insertHash = (deflatestate.insertHash << deflatestate.hashShift ^ deflatestate.window[deflatestate.strStart + 2] & 0xff) & deflatestate.hashMask;
                                            hashHead = deflatestate.head[deflatestate.insertHash] & 0xffff;
                                            deflatestate.prev[deflatestate.strStart & deflatestate.windowMask] = deflatestate.head[deflatestate.insertHash];
                                            deflatestate.head[deflatestate.insertHash] = (short)deflatestate.strStart;
                                        }
                                    } while(--deflatestate.prevLength != 0);
                                    deflatestate.matchAvailable = 0;
                                    deflatestate.matchLength = 2;
                                    deflatestate.strStart++;
                                    if(mustFlush)
                                    {
                                        deflatestate.flushBlockOnly();
                                        if(deflatestate.stream.availOut == 0)
                                        {
                                            blockState = 0;
                                            break;
                                        }
                                    }
                                } else
                                if(deflatestate.matchAvailable != 0)
                                {
                                    if(deflatestate.tally(0, deflatestate.window[deflatestate.strStart - 1] & 0xff))
                                    {
                                        deflatestate.flushBlockOnly();
                                    }
                                    deflatestate.strStart++;
                                    deflatestate.lookahead--;
                                    if(deflatestate.stream.availOut == 0)
                                    {
                                        blockState = 0;
                                        break;
                                    }
                                } else
                                {
                                    deflatestate.matchAvailable = 1;
                                    deflatestate.strStart++;
                                    deflatestate.lookahead--;
                                }
                            } while(true);
                            break;
                        }
                        default:
                            break;
                    }
                    
                    if(blockState == 2 || blockState == 3)
                    {
                        deflatestate.status = 666;
                    }
                    if(blockState == 0 || blockState == 2)
                    {
                        if(deflatestate.stream.availOut == 0)
                        {
                            deflatestate.lastFlush = -1;
                        }
                        return 0;
                    }
                    if(blockState == 1)
                    {
                        deflatestate.sendBits(2, 3);
                        deflatestate.sendCode(256, TreeConstants.staticLiteralTree);
                        deflatestate.bitFlush();
                        if(deflatestate.lastEobLength + 1 + 10 - deflatestate.bitsValid < 9)
                        {
                            deflatestate.sendBits(2, 3);
                            deflatestate.sendCode(256, TreeConstants.staticLiteralTree);
                            deflatestate.bitFlush();
                        }
                        deflatestate.lastEobLength = 7;
                        deflatestate.stream.flushPending();
                        if(deflatestate.stream.availOut == 0)
                        {
                            deflatestate.lastFlush = -1;
                            return 0;
                        }
                    }
                }
            } else
            {
                deflatestate.stream.msg = DeflateState.errorMessages[4];
                return -2;
            }
        }
            
        return ret;
    }

    final void flushPending()
    {
        int j = state.pending;
        if(j > availOut)
        {
            j = availOut;
        }
        if(j != 0)
        {
            if(state.pendingBuf.length > state.pendingOut && nextOut.length > nextOutIndex)
            {
                byte pendingBytes[] = state.pendingBuf;
                int nextState = state.pendingOut;
            }
            System.arraycopy(state.pendingBuf, state.pendingOut, nextOut, nextOutIndex, j);
            nextOutIndex += j;
            state.pendingOut += j;
            totalOut += j;
            availOut -= j;
            state.pending -= j;
            if(state.pending == 0)
            {
                state.pendingOut = 0;
            }
        }
    }

}
